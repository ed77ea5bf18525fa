/*
 * Stand-in for the Appodeal ad SDK's banner callback; the SDK, which implements it, is not rebuilt
 * here.
 */
package com.appodeal.ads.unified;

import android.view.View;

import com.appodeal.ads.LoadingError;

public abstract class UnifiedBannerCallback {

    public abstract void onAdLoaded(View view, int width, int height);

    public abstract void onAdLoadFailed(LoadingError error);

    public abstract void onAdClicked();

    public abstract void printError(String message, Object code);
}
