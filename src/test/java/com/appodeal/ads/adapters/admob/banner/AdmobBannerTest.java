/*
 * Robolectric tests for AdmobBanner and AdmobNetwork.mapError. The load helper builds a fresh
 * activity and gives the banner a UnifiedBannerParams with the chosen smart and leaderboard flags,
 * plus a RequestParams with the given key. It returns a Callback that records each report as a
 * string. The first test checks the reported sizes and AdSize, the handling of an empty key, click
 * reporting through the listener, and that no reports arrive after onDestroy.
 */
package com.appodeal.ads.adapters.admob.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.adapters.admob.AdmobNetwork;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobBannerTest {

    /** Records what the ad SDK would be told. */
    static class Callback extends UnifiedBannerCallback {
        /**
         * Each callback appends a short string, so tests compare the exact sequence, such as
         * loaded -1x50 or failed RequestError.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The loaded view is kept so the test can check its AdSize and reuse it after onDestroy.
         */
        View view;

        public void onAdLoaded(View view, int width, int height) {
            this.view = view;
            calls.add("loaded " + width + "x" + height);
        }

        public void onAdLoadFailed(LoadingError error) {
            calls.add("failed " + error);
        }

        public void onAdClicked() {
            calls.add("clicked");
        }

        public void printError(String message, Object code) {
            calls.add("error " + code);
        }
    }

    @Test
    public void loadPicksTheSizeAndReportsToTheCallback() throws Exception {
        AdmobBanner banner = new AdmobBanner();
        Callback callback = load(banner, false, false, "unit");
        // With neither flag the banner is the standard 50-high BANNER in a full-width slot
        // (MATCH_PARENT, -1).
        assertEquals("loaded " + FrameLayout.LayoutParams.MATCH_PARENT + "x50", callback.calls.get(0));
        assertSame(AdSize.BANNER, ((AdView) callback.view).getAdSize());
        // A plain banner is expected to leave refresh on rotation off.
        assertFalse(banner.isRefreshOnRotate());

        // Leaderboard alone gives height 90.
        assertEquals("loaded -1x90", load(new AdmobBanner(), false, true, "unit").calls.get(0));

        AdmobBanner smart = new AdmobBanner();
        // With smart on, the height follows the screen height rather than the leaderboard flag:
        // the default qualifiers give 50, h380dp gives 32 and h800dp gives 90. Smart banners also
        // turn on refresh on rotation.
        assertEquals("loaded -1x50", load(smart, true, true, "unit").calls.get(0));
        assertTrue(smart.isRefreshOnRotate());
        RuntimeEnvironment.setQualifiers("h380dp");
        assertEquals("loaded -1x32", load(new AdmobBanner(), true, false, "unit").calls.get(0));
        // setQualifiers stays in effect for the rest of this test, so later loads see an
        // 800dp-tall screen.
        RuntimeEnvironment.setQualifiers("h800dp");
        assertEquals("loaded -1x90", load(new AdmobBanner(), true, false, "unit").calls.get(0));

        // An empty key is expected to print error code 1 and then report RequestError, with no
        // loaded entry.
        assertEquals(List.of("error 1", "failed RequestError"), load(new AdmobBanner(), false, false, "").calls);

        AdView view = (AdView) callback.view;
        // onAdLeftApplication is expected to count as a click; it lands at index 1, after the
        // loaded entry.
        new AdmobBanner.AdmobBannerListener(banner, callback, view, 50).onAdLeftApplication();
        assertEquals("clicked", callback.calls.get(1));

        // After onDestroy the view's listener must no longer report: a new loadAd on the same view
        // adds nothing, so the count stays at 2.
        banner.onDestroy();
        view.loadAd(new AdRequest.Builder().build());
        assertEquals(2, callback.calls.size());
    }

    @Test
    public void mapErrorMapsEachAdRequestCode() {
        // An internal error and the unlisted code 42 both fall to the default branch.
        assertEquals(LoadingError.InternalError, AdmobNetwork.mapError(AdRequest.ERROR_CODE_INTERNAL_ERROR));
        assertEquals(LoadingError.RequestError, AdmobNetwork.mapError(AdRequest.ERROR_CODE_INVALID_REQUEST));
        assertEquals(LoadingError.ConnectionError, AdmobNetwork.mapError(AdRequest.ERROR_CODE_NETWORK_ERROR));
        assertEquals(LoadingError.NoFill, AdmobNetwork.mapError(AdRequest.ERROR_CODE_NO_FILL));
        assertEquals(LoadingError.InternalError, AdmobNetwork.mapError(42));
    }

    /**
     * A new activity on each call keeps loads independent. smart and leaderboard are captured by
     * the anonymous params, which override only useSmartBanners and needLeaderBoard.
     */
    private static Callback load(AdmobBanner banner, boolean smart, boolean leaderboard, String key) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Callback callback = new Callback();
        banner.load(activity, new UnifiedBannerParams() {
            public boolean useSmartBanners(Context context) {
                return smart;
            }

            public boolean needLeaderBoard(Context context) {
                return leaderboard;
            }
        }, new AdmobNetwork.RequestParams(key, new AdRequest.Builder().build()), callback);
        return callback;
    }
}
