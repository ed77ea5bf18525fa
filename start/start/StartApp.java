/*
 * The start: runs the app under Robolectric as Android would, doing the host's part and no more.
 * It serves the zip named by -Dzip from the stub resource server at the app's own server setting
 * (HttpUtils.SERVER_URL), launches the launcher, steps the main looper while the download thread
 * runs, presses the download button when the screen waits on it (and once while it downloads, to
 * pause), and prints each text the screen shows until the game activity is started. It then
 * launches that activity and, doing the ad SDK's part, loads the AdMob banner adapter in it and
 * prints what its callback gets.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.adapters.admob.AdmobNetwork;
import com.appodeal.ads.adapters.admob.banner.AdmobBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.google.android.gms.ads.AdRequest;
import com.mitanor.downloadzipsdk.MainActivity;
import com.mitanor.downloadzipsdk.utils.FileUtils;
import com.mitanor.downloadzipsdk.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The empty default never names a file, so a missing -Dzip fails at once.
        File zip = new File(System.getProperty("zip", ""));
        if (!zip.isFile()) {
            throw new IllegalArgumentException("give the zip to serve: -Dzip=/path/to/resources.zip");
        }
        Context app = RuntimeEnvironment.getApplication();
        // The game id comes from the int "game_id" in a bundled asset, so the server answers
        // requests for this app's game.
        String gameId = String.valueOf(new JSONObject(FileUtils.getAssetsJson("mitanor/mitanor.json", app)).getInt("game_id"));
        resourceserver.ResourceServer server = new resourceserver.ResourceServer(new URL(HttpUtils.SERVER_URL).getPort(), gameId, zip);
        // The finally block stops the server even when the launcher times out or the game activity
        // fails.
        try {
            Intent game = runLauncher();
            System.out.println("[start] game activity started: " + game.getComponent().getClassName());
            listFiles(new File(FileUtils.SD_CARD_PATH), "[external storage] ");
            listFiles(new File(FileUtils.getAppPrivateFilePath(app)), "[private folder] ");
            // A started activity is only recorded, so the game activity is built here from the
            // class named in the intent, and receives that intent.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup().get();
            loadBanner(activity);
            // Only the tags used by the game bridge and the Viewloge stub are printed, after the
            // banner has loaded.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.equals("Unity") || item.tag.equals("TelleNex") || item.tag.equals("Viewloge")) {
                    System.out.println("[log] " + item.tag + ": " + item.msg);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Each pass runs one main-looper task, or sleeps 20 ms when the looper is idle, so the
     * download thread can post its progress. After two minutes the run fails, reporting the last
     * screen it printed.
     */
    private Intent runLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        TextView button = screen.findViewWithTag("app_download");
        String shown = "";
        String toast = null;
        boolean downloading = false;
        boolean paused = false;
        long deadline = System.currentTimeMillis() + 120_000;
        Intent next;
        // getNextStartedActivity consumes the intent, so the loop ends on the first activity the
        // launcher starts.
        while ((next = shadowOf(launcher).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the game activity was not started: " + shown);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String title = text(screen, "download_title");
            // The screen is reduced to one line of name, summary, title and button label, and it
            // is printed only when that line changes.
            String now = text(screen, "app_name") + " | " + text(screen, "app_summary") + " | " + title
                    + " | [" + button.getText() + "]";
            // A toast is printed once per new text, even when the screen line is unchanged.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("[toast] " + toast);
            }
            if (now.equals(shown)) {
                continue;
            }
            System.out.println("[screen] " + now);
            shown = now;
            // The launcher shows this label when it waits for the user. A press starts the
            // download, and after the pause a press resumes it.
            if (button.getVisibility() == View.VISIBLE && button.getText().toString().equals("继续")) {
                Thread.sleep(100); // as a person would, after the download thread has stopped
                System.out.println("[start] press " + button.getText());
                button.performClick();
                downloading = true;
            } else if (downloading && !paused && title.startsWith("正在下载中") && !title.contains("(100%)")) {
                System.out.println("[start] press " + button.getText());
                button.performClick();
                paused = true;
            }
        }
        return next;
    }

    private void loadBanner(Activity activity) throws Exception {
        final AdmobBanner banner = new AdmobBanner();
        // The parameters ask for a smart banner and no leaderboard size.
        UnifiedBannerParams params = new UnifiedBannerParams() {
            public boolean useSmartBanners(Context context) {
                return true;
            }

            public boolean needLeaderBoard(Context context) {
                return false;
            }
        };
        banner.load(activity, params, new AdmobNetwork.RequestParams("start-banner", new AdRequest.Builder().build()),
                new UnifiedBannerCallback() {
                    public void onAdLoaded(View view, int width, int height) {
                        System.out.println("[banner] loaded: " + view.getClass().getSimpleName() + ", width " + width
                                + ", height " + height + ", refresh on rotate " + banner.isRefreshOnRotate());
                    }

                    public void onAdLoadFailed(LoadingError error) {
                        System.out.println("[banner] load failed: " + error);
                    }

                    public void onAdClicked() {
                        System.out.println("[banner] clicked");
                    }

                    // Only the code is printed; the message is dropped.
                    public void printError(String message, Object code) {
                        System.out.println("[banner] error " + code);
                    }
                });
        // The banner is destroyed as soon as load returns.
        banner.onDestroy();
    }

    private static void listFiles(File folder, String label) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing folder or a file, which is treated as empty. Each
        // recursion level adds the folder name to the label.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                listFiles(file, label + file.getName() + "/");
            } else {
                System.out.println(label + file.getName() + " (" + file.length() + " bytes)");
            }
        }
    }

    /**
     * Screen views are found by tag, not by id.
     */
    private static String text(View screen, String tag) {
        return ((TextView) screen.findViewWithTag(tag)).getText().toString();
    }
}
