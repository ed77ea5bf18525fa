/*
 * Stand-in for Google Mobile Ads' banner sizes; the ad service is not rebuilt here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * These sizes hold no width or height, unlike the real ones, where BANNER is 320 by 50 dp and
     * LEADERBOARD 728 by 90 dp.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
