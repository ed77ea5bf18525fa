/*
 * Exposes one constant Date built from a fixed epoch-millisecond value.
 */
package com.appodeal.sdk;

import java.util.Date;

public final class BuildDate {
    public final static Date BUILD_DATE = new Date(1607607780516L);
}
