/*
 * Stand-in for the Appodeal ad SDK's helpers; the SDK is not rebuilt here.
 */
package com.appodeal.ads.unified;

import android.content.Context;
import android.util.DisplayMetrics;

public class UnifiedAdUtils {

    public static float getScreenHeightInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }
}
