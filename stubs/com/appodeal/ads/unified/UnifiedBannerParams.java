/*
 * Stand-in for the Appodeal ad SDK's banner settings; the SDK, which hands them in, is not rebuilt
 * here.
 */
package com.appodeal.ads.unified;

import android.content.Context;

public interface UnifiedBannerParams {

    boolean useSmartBanners(Context context);

    boolean needLeaderBoard(Context context);
}
