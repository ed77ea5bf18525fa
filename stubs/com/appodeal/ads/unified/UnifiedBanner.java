/*
 * Stand-in for the Appodeal ad SDK's banner adapter base; the SDK is not rebuilt here. The SDK
 * calls load and onDestroy, and reads whether the adapter asked for a refresh on rotation.
 */
package com.appodeal.ads.unified;

import android.app.Activity;

public abstract class UnifiedBanner<RequestParamsType> {

    private boolean refreshOnRotate;

    public abstract void load(Activity activity, UnifiedBannerParams params, RequestParamsType requestParams,
                              UnifiedBannerCallback callback) throws Exception;

    public abstract void onDestroy();

    public void setRefreshOnRotate(boolean refreshOnRotate) {
        this.refreshOnRotate = refreshOnRotate;
    }

    public boolean isRefreshOnRotate() {
        return refreshOnRotate;
    }
}
