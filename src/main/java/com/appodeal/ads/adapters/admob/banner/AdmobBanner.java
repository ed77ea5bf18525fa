/*
 * Loads a Google Mobile Ads banner for the unified banner pipeline. load builds an AdView, picks
 * its size and a matching height in dp, attaches a listener and requests the ad. The nested
 * listener turns SDK events into UnifiedBannerCallback calls: the view at full width and the
 * chosen height, failures as mapped errors, and leaving the app as a click. onDestroy detaches and
 * releases the view held in adView.
 */
package com.appodeal.ads.adapters.admob.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.appodeal.ads.adapters.admob.AdmobNetwork;
import com.appodeal.ads.unified.UnifiedAdUtils;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBanner extends UnifiedBanner<AdmobNetwork.RequestParams> {

    /**
     * Set by load and cleared by onDestroy, so it is null before loading and after destruction.
     */
    private AdView adView;

    @Override
    public void load(Activity activity, UnifiedBannerParams params, AdmobNetwork.RequestParams adRequestParams, UnifiedBannerCallback callback) throws Exception {
        adView = new AdView(activity);
        adView.setAdUnitId(adRequestParams.key);

        // The reported height follows the size branch, and for smart banners it depends on screen
        // height. For example, 380 dp gives 32, 600 dp is in neither bound and gives 50, and 800
        // dp gives 90.
        int impressionHeight;
        float screenHeightDensity = UnifiedAdUtils.getScreenHeightInDp(activity);
        if (params.useSmartBanners(activity)) {
            adView.setAdSize(AdSize.SMART_BANNER);
            if (screenHeightDensity <= 400) {
                impressionHeight = 32;
            } else if (screenHeightDensity > 720) {
                impressionHeight = 90;
            } else {
                impressionHeight = 50;
            }
        } else if (params.needLeaderBoard(activity)) {
            adView.setAdSize(AdSize.LEADERBOARD);
            impressionHeight = 90;
        } else {
            adView.setAdSize(AdSize.BANNER);
            impressionHeight = 50;
        }

        // The chosen height is handed to the listener here because onAdLoaded has no other way to
        // learn it.
        adView.setAdListener(new AdmobBannerListener(this, callback, adView, impressionHeight));
        adView.loadAd(adRequestParams.request);
    }

    @Override
    public void onDestroy() {
        if(adView != null) {
            // The listener is removed before destroy so no SDK callback reaches a destroyed view.
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }


    final static class AdmobBannerListener extends AdListener {

        private UnifiedBannerCallback callback;
        private AdView adView;
        private AdmobBanner banner;
        private int targetHeight;

        AdmobBannerListener(AdmobBanner banner, UnifiedBannerCallback callback, AdView adView, int targetHeight) {
            this.banner = banner;
            this.callback = callback;
            this.adView = adView;
            this.targetHeight = targetHeight;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Smart banner size follows the screen, so a rotation needs a fresh ad.
            if (adView.getAdSize() == AdSize.SMART_BANNER) {
                banner.setRefreshOnRotate(true);
            }
            callback.onAdLoaded(adView, FrameLayout.LayoutParams.MATCH_PARENT, targetHeight);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The raw SDK code is logged before it is mapped to the unified error type.
            callback.printError(null, errorCode);
            callback.onAdLoadFailed(AdmobNetwork.mapError(errorCode));
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            callback.onAdClicked();
        }
    }
}
