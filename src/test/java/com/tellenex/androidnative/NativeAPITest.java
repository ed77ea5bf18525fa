/*
 * Robolectric tests that drive NativeAPI's static entry points against a game activity built fresh
 * before each test, then check the dialogs, started intents, shadow state or messages they
 * produce. Most tests call NativeAPI and then drain the main looper with idle(), so work that
 * NativeAPI posts to the UI thread has run before anything is asserted. A message to the game is
 * read back as the last log line under the tag "Unity", in the form Object.Method(argument). Proxy
 * records lifecycle callbacks in one static list, so a test must clear that list before it builds
 * the activity it wants to observe.
 */
package com.tellenex.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The runner supplies the Android framework inside the JVM, and shadowOf exposes the test-side
 * state of framework objects such as the main looper, the package manager and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAPITest {

    /** A proxy class as a plug-in would declare it in the game activity's meta-data. */
    public static class Proxy {
        /**
         * This list is static because the callbacks are static, so it outlives any one activity;
         * the lifecycle test clears it before building the activity it checks.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Each callback only appends its own name, so comparing the list to an expected sequence
         * checks both which calls were forwarded and in what order.
         */
        public static void onCreate(Bundle state) { calls.add("onCreate"); }
        public static void onStart() { calls.add("onStart"); }
        public static void onResume() { calls.add("onResume"); }
        public static void onPause() { calls.add("onPause"); }
        public static void onStop() { calls.add("onStop"); }
        public static void onDestroy() { calls.add("onDestroy"); }
        public static void onBackPressed() { calls.add("onBackPressed"); }
        public static void onConfigurationChanged(Configuration config) { calls.add("onConfigurationChanged"); }
    }

    /**
     * NativeAPI calls in the tests act on this activity, which is why started intents and
     * requested permissions are read from its shadow.
     */
    private AGMainGameActivity activity;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so it is running before
        // every test body starts.
        activity = Robolectric.buildActivity(AGMainGameActivity.class).setup().get();
    }

    @Test
    public void gameActivityHostsThePlayerAndForwardsLifecycleToProxies() {
        // This entry gives the game activity meta-data whose key is Proxy's class name and whose
        // value is the marker string, and it must be registered before the second activity is
        // built so that its creation can read it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = AGMainGameActivity.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString(Proxy.class.getName(), "UnityPlayerActivityProxy");
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        // Clearing here drops any calls from the activity built in @Before, so only calls from the
        // activity built next are counted.
        Proxy.calls.clear();

        ActivityController<AGMainGameActivity> game = Robolectric.buildActivity(AGMainGameActivity.class).setup();
        // The activity created last becomes both UnityPlayer's current activity and the context of
        // mainView, replacing the one from @Before.
        assertSame(game.get(), UnityPlayer.currentActivity);
        assertSame(game.get(), NativeAPI.mainView.getContext());
        // The back press reaches the proxy but must not finish the game activity.
        game.get().onBackPressed();
        assertFalse(game.get().isFinishing());
        // The expected list holds one onConfigurationChanged and no extra pause or destroy, so the
        // change has to reach the running activity rather than recreate it.
        game.configurationChange(new Configuration());
        game.pause().stop().destroy();

        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onBackPressed", "onConfigurationChanged",
                "onPause", "onStop", "onDestroy"), Proxy.calls);
    }

    @Test
    public void progressCircleShowsAndHides() {
        // The test drains the looper before looking at the dialog, so the dialog may be shown by
        // posted work rather than inline.
        NativeAPI.ShowProgressCircle();
        idle();
        Dialog dialog = NativeAPI.progressDialog;
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        NativeAPI.HideProgressCircle();
        idle();
        assertFalse(dialog.isShowing());
        // Hiding also clears the field, so the next Show builds a new dialog instead of reusing a
        // dismissed one.
        assertNull(NativeAPI.progressDialog);

        // offMainThread joins the thread before idle() runs, so both calls have queued their work
        // before any of it runs. Counting the dialog shown at the start of the test, a total of
        // two shown dialogs means the repeated Show added only one more.
        offMainThread(() -> { NativeAPI.ShowProgressCircle(); NativeAPI.ShowProgressCircle(); });
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Show and Hide queued back to back must still end with the circle hidden and the field
        // null, so the queued work runs in call order.
        offMainThread(() -> { NativeAPI.ShowProgressCircle(); NativeAPI.HideProgressCircle(); });
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(NativeAPI.progressDialog);
    }

    @Test
    public void deviceQueries() {
        // The default locale is process-wide, so it is restored in finally and other tests see the
        // original.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // A locale with a country yields language-country ("en-US"); a locale without one
            // yields only the language ("de").
            assertEquals("en-US", NativeAPI.getCurrentLanguage());
            Locale.setDefault(new Locale("de"));
            assertEquals("de", NativeAPI.getCurrentLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        // This is the SDK level Robolectric emulates, which the assertion expects to be 35.
        assertEquals(35, NativeAPI.getAPILevel());
        // The timeout is written to the system settings in milliseconds and must be read back
        // unchanged.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        assertEquals(30000, NativeAPI.getScreenOffTimeout());
        // Only a positive value is checked, because total RAM depends on the emulated device.
        assertTrue(NativeAPI.getTotalRAM() > 0);
    }

    @Test
    public void rateDialogSendsThePressedLabelAndMessageBoxShows() {
        // Arguments are title, message, the three button labels, then the game object and method
        // to notify. The assertions show that "Rate now" maps to the positive button, "Later" to
        // the neutral button and "Never" to the negative button.
        NativeAPI.showRateDialog("Rate", "Like it?", "Rate now", "Later", "Never", "RateObject", "OnRate");
        idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Never", rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("RateObject.OnRate(Later)", lastUnityMessage());

        // An empty label for the negative button hides that button, leaving a two-button dialog.
        NativeAPI.showRateDialog("Rate", "Like it?", "Rate now", "Later", "", "RateObject", "OnRate");
        idle();
        AlertDialog twoButtons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, twoButtons.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        twoButtons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("RateObject.OnRate(Rate now)", lastUnityMessage());

        // The message box puts its single label on the positive button.
        NativeAPI.showMessageBox("Title", "Text", "OK");
        idle();
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void videoPlaysWithSubtitlesAndReportsItsEndOrSkip() throws Exception {
        // Each cue line is #kind#value. The assertions expect the text to be shown at 0.2 s and
        // hidden at 1.0 s of playback.
        File cues = new File(activity.getFilesDir(), "intro.txt");
        Files.write(cues.toPath(), "#show#0.2\n#txt#Hello\n#hide#1.0\n".getBytes());
        // This gives the shadow player a 3000 ms duration and no preparation delay for this path;
        // without it, the shadow player cannot play the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/videos/intro.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // Arguments are video path, subtitle file, skip label, callback as Object.Method, and
        // volume. An empty skip label leaves the skip button gone, and the 0.5 volume reaches the
        // player's channels.
        VideoPlayer video = startVideo("/videos/intro.mp4", cues.getPath(), "", "Intro.OnEnd", 0.5f);
        assertTrue(NativeAPI.videoIsPlaying);
        assertEquals(0.5f, shadowOf(video.player).getLeftVolume(), 0f);
        assertEquals(View.GONE, video.findViewById(viewId("video_skip")).getVisibility());
        // This advances the virtual clock 500 ms, past the 0.2 s show cue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView subtitles = video.findViewById(viewId("video_subtitles"));
        waitForText(subtitles, "Hello");
        // The clock is now at 2.0 s, past the 1.0 s hide cue, so the subtitle text must be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitForText(subtitles, "");
        // Seeking back to 0.5 s, between the two cues, must show the text again, so subtitles
        // follow the playback position rather than elapsed time.
        video.player.seekTo(500);
        waitForText(subtitles, "Hello");
        // Three more seconds pass the 3000 ms end. Completion clears videoIsPlaying, sends the
        // callback with an empty argument and finishes the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(NativeAPI.videoIsPlaying);
        assertEquals("Intro.OnEnd()", lastUnityMessage());
        assertTrue(video.isFinishing());

        // With no subtitle file and a skip label, the button carries that label; a click ends
        // playback the same way as completion, but through the skip callback.
        VideoPlayer skipped = startVideo("/videos/intro.mp4", "", "SKIP", "Intro.OnSkip", 1f);
        Button skip = skipped.findViewById(viewId("video_skip"));
        assertEquals("SKIP", skip.getText().toString());
        skip.performClick();
        assertFalse(NativeAPI.videoIsPlaying);
        assertEquals("Intro.OnSkip()", lastUnityMessage());
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void sharesGoThroughTheFileProvider() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        NativeAPI.ShareImage(image.getPath(), "Share");
        idle();
        // ShareImage starts a chooser; the real share intent is carried inside it as EXTRA_INTENT,
        // with its type taken from the .png file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.tellenex.androidnative.fileprovider/files/shot.png"), share.getData());
        assertEquals("image/png", share.getType());

        NativeAPI.ShareText("Title", "Play with me");
        idle();
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", text.getStringExtra(Intent.EXTRA_TEXT));

        // Registering an app for text/plain ACTION_SEND gives SendMail a target to resolve.
        // SendMail starts its intent directly rather than through a chooser, so the extras are
        // read from the started intent itself.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        NativeAPI.SendMail(new String[] {"a@b.c"}, "Hi", "Body", "");
        idle();
        assertEquals("Hi", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        // An attachment in the files directory is sent as the same content URI that the image
        // share produced.
        NativeAPI.SendMail(new String[] {"a@b.c"}, "Hi", "Body", image.getPath());
        idle();
        assertEquals(share.getData(), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // A path outside the provider's roots starts no activity, and neither the call nor idle()
        // throws.
        NativeAPI.SendMail(new String[] {"a@b.c"}, "Hi", "Body", "/outside/shot.png");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void obbDownloadDeletesTheStoredObbAndStartsTheDownloader() throws Exception {
        // The downloader's file-name helpers need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This builds the save path of the main expansion file for version code 1, the file the
        // download is expected to delete.
        File obb = new File(com.google.android.vending.expansion.downloader.Helpers.generateSaveFileName(activity,
                com.google.android.vending.expansion.downloader.Helpers.getExpansionAPKFileName(activity, true, 1)));
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        byte[] salt = {1, 2, 3};

        NativeAPI.StartObbDownload("KEY", salt);
        idle();

        assertEquals("KEY", UnityDownloaderService.BASE64_PUBLIC_KEY);
        // The salt must be the same array instance, so it is stored without being copied.
        assertSame(salt, UnityDownloaderService.SALT);
        assertFalse(obb.exists());
        assertTrue(activity.obbDownloader != null);
    }

    @Test
    public void storagePermissionIsCheckedAndRequested() {
        // Permission state is reported as an int: 0 when denied and 1 when granted.
        assertEquals(0, NativeAPI.IsStoragePermissionGranted());
        NativeAPI.ShowStoragePermissionRequest();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, NativeAPI.IsStoragePermissionGranted());
    }

    /**
     * Robolectric records started activities without launching them, so the intent is captured and
     * the player is built from it by hand. The second idle() lets the player's posted start-up
     * work run.
     */
    private VideoPlayer startVideo(String file, String subs, String skip, String callback, float volume) {
        NativeAPI.ShowVideo(file, subs, skip, callback, volume);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, VideoPlayer.class), intent.getComponent());
        VideoPlayer video = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        idle();
        return video;
    }

    /**
     * View ids are resolved by name at run time through Helpers.getIdResource.
     */
    private int viewId(String name) {
        return Helpers.getIdResource(activity, name);
    }

    /**
     * With no "Unity" log line, get(-1) throws, which fails the test.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * The helper polls up to 100 times at 10 ms, about one second of real time, idling the looper
     * between tries, so a missing update fails the assertion instead of hanging the test.
     */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * The calls run on a real second thread, and join waits for them to return; an interrupt while
     * waiting becomes a test failure.
     */
    private static void offMainThread(Runnable calls) {
        Thread thread = new Thread(calls);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This runs every main-looper task that is due now, without advancing the virtual clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
