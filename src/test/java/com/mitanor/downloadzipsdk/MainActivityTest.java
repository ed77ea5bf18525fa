/*
 * End-to-end Robolectric tests for the resource download flow. MainActivity shows a screen built
 * from asset layouts and asks a local ResourceServer for resource info. It then downloads the zip
 * with HucDownloader, unpacks it and starts AGMainGameActivity. Before each test a fresh server
 * serves a zip holding a random OBB file, a marker text file and an apk, and HttpUtils.SERVER_URL
 * is pointed at it. Screens are checked through view tags, and waitFor pumps the main looper while
 * background threads work. The unzip_success flag in the mitanor1 preferences records a finished
 * unpack.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;
import com.mitanor.downloadzipsdk.utils.FileUtils;
import com.mitanor.downloadzipsdk.utils.HttpUtils;
import com.mitanor.downloadzipsdk.utils.HucDownloader;
import com.mitanor.downloadzipsdk.utils.UnzipUtil;
import com.mitanor.downloadzipsdk.utils.unzip;
import com.sun.net.httpserver.HttpServer;
import com.tellenex.androidnative.AGMainGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import resourceserver.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Path of the OBB entry inside the zip, relative to external storage; tests expect it unpacked
     * there byte for byte.
     */
    private static final String OBB = "Android/obb/com.tellenex.androidnative/main.1.com.tellenex.androidnative.obb";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled from a Random seeded with 7, so the content is the same on every run.
     */
    private final byte[] obbData = new byte[300_000];
    private File zip;
    private ResourceServer server;

    @Before
    public void serveZip() throws Exception {
        new Random(7).nextBytes(obbData);
        zip = new File(Files.createTempDirectory("server").toFile(), "game res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry order is OBB, marker, apk; the OBB holds the random bytes and the other two
            // hold their own names as text.
            for (String name : new String[] {OBB, "mitanor.txt", "update.apk"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.equals(OBB) ? obbData : name.getBytes());
                out.closeEntry();
            }
        }
        // Port 0 lets the system choose a free port. The server is given id 1001, and newServer
        // with 2002 is used where the not-found case is wanted.
        server = new ResourceServer(0, "1001", zip);
        // SERVER_URL is static, so every test resets it here before any MainActivity reads it.
        HttpUtils.SERVER_URL = server.resourceUrl();
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds at the end, since some tests replace it.
        server.stop();
    }

    /**
     * With the success flag already stored, MainActivity is expected to start the game activity
     * straight away and finish.
     */
    @Test
    public void configNamesTheActivityStartedOnceUnpackedForThisVersion() {
        app.getSharedPreferences("mitanor1", Context.MODE_PRIVATE).edit().putBoolean("unzip_success", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(AGMainGameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadScreenIsBuiltFromTheAssetLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();

        assertEquals("AG Game", text(screen, "app_name"));
        assertNotNull(((ImageView) screen.findViewWithTag("app_icon")).getDrawable());
        // bottom_bg is 64 px wide in portrait and 128 in landscape, which shows the layout asset
        // is chosen by orientation.
        assertEquals(64, ((ImageView) screen.findViewWithTag("bottom_bg")).getDrawable().getIntrinsicWidth());
        assertTrue(screen.findViewWithTag("app_download").getBackground() instanceof GradientDrawable);
        // The progress drawable comes from the layer-list asset, and the layer with
        // android.R.id.progress must be a ClipDrawable for the bar to fill.
        LayerDrawable progress = (LayerDrawable) ((ProgressBar) screen.findViewWithTag("progress_bar")).getProgressDrawable();
        assertTrue(progress.findDrawableByLayerId(android.R.id.progress) instanceof ClipDrawable);
        assertNotNull(screen.findViewWithTag("app_summary"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesTheLandscapeLayout() {
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();

        assertEquals(128, ((ImageView) screen.findViewWithTag("bottom_bg")).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void resourceInfoAnswersAndFailures() {
        View screen = launch();
        // With a reachable server and id 1001, the summary shows the zip size formatted by
        // byteTransform and then the free space, and the button offers to continue.
        waitFor(() -> text(screen, "app_summary").startsWith("资源大小：" + FileUtils.byteTransform(zip.length()) + "/当前剩余："));
        assertEquals("继续", text(screen, "app_download"));

        // A server with another id makes the info request end in the not-found toast.
        server.stop();
        server = newServer("2002");
        launch();
        waitFor(() -> "没有找到该游戏的资源".equals(ShadowToast.getTextOfLatestToast()));

        // Pointing SERVER_URL at a /files path gives a reply that is not resource info, which is
        // expected to end in the data-error toast.
        HttpUtils.SERVER_URL = server.resourceUrl().replace("/resource", "/files/x.zip");
        launch();
        waitFor(() -> "数据异常请联系在线客服".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        server = newServer("1001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network at launch, the title shows the connection failure and the button
        // offers a retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        View offline = launch();
        assertEquals("网络链接失败，请检查网络连接。", text(offline, "download_title"));
        assertEquals("重试", text(offline, "app_download"));
        // Restoring the network and pressing retry is expected to fetch the info again.
        shadowOf(cm).setActiveNetworkInfo(network);
        offline.findViewWithTag("app_download").performClick();
        waitFor(() -> text(offline, "app_summary").startsWith("资源大小："));
    }

    @Test
    public void downloadWaitsOnMobileDataPausesResumesWithRangeAndTakes416AsComplete() throws Exception {
        byte[] all = Files.readAllBytes(zip.toPath());
        File target = new File(app.getFilesDir(), "mitanor.zip");
        // Half a zip in the files folder stands for an earlier interrupted download.
        Files.write(target.toPath(), Arrays.copyOf(all, all.length / 2));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // With the default shadow network the title is expected to show the mobile-data warning.
        waitFor(() -> "您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!".equals(text(screen, "download_title")));

        View button = screen.findViewWithTag("app_download");
        // The first click starts the download and the second pauses it.
        button.performClick();
        button.performClick();
        waitFor(() -> "下载已暂停".equals(text(screen, "download_title")));
        assertEquals("继续", text(screen, "app_download"));
        // Gives the pause time to take effect before resuming.
        Thread.sleep(100);
        // Resuming continues from the partial file with a Range request; the game starts only
        // after the unpacked OBB matches the original bytes.
        button.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(obbData, Files.readAllBytes(new File(FileUtils.SD_CARD_PATH, OBB).toPath()));

        // With the flag cleared and the full zip already present, the range request is answered
        // 416. That is expected to count as a finished download that goes on to unpack and start
        // the game.
        app.getSharedPreferences("mitanor1", Context.MODE_PRIVATE).edit().clear().commit();
        Files.write(target.toPath(), all);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "继续".equals(text(again.getWindow().getDecorView(), "app_download")));
        again.getWindow().getDecorView().findViewWithTag("app_download").performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
    }

    @Test
    public void unpackSkipsApkAndMarkerRecordsSuccessAndStartsTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> "继续".equals(text(screen, "app_download")));
        screen.findViewWithTag("app_download").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertArrayEquals(obbData, Files.readAllBytes(new File(FileUtils.SD_CARD_PATH, OBB).toPath()));
        assertFalse(new File(FileUtils.SD_CARD_PATH, "mitanor.txt").exists());
        assertFalse(new File(FileUtils.SD_CARD_PATH, "update.apk").exists());
        assertFalse(new File(app.getFilesDir(), "mitanor.zip").exists());
        assertEquals("解压完成", text(screen, "download_title"));
        assertTrue(app.getSharedPreferences("mitanor1", Context.MODE_PRIVATE).getBoolean("unzip_success", false));
        assertEquals(AGMainGameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mobileDataOpensTheDialogAndALostNetworkGetsItsOwnFailure() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> "继续".equals(text(screen, "app_download")));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // MainActivity registers a network callback, and the test drives it directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // The capability change is delivered from another thread, so the dialog has to be posted
        // to the main looper, which the idle call below then runs.
        Thread connectivity = new Thread(() -> callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), cellular));
        connectivity.start();
        connectivity.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View hint = dialog.getWindow().getDecorView();
        assertEquals("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!", text(hint, "dialog_summary"));
        // Cancel is expected to dismiss the dialog.
        hint.findViewWithTag("dowuload_cancel").performClick();
        assertFalse(dialog.isShowing());

        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, pressing the button is expected to end in the download-failed
        // title.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewWithTag("app_download").performClick();
        waitFor(() -> "下载失败".equals(text(screen, "download_title")));
        // After onLost, continuing from the mobile-data dialog is expected to show the connection
        // failure rather than download.
        callback.onLost(ShadowNetwork.newInstance(1));
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), cellular);
        dialog.getWindow().getDecorView().findViewWithTag("dowuload_continue").performClick();
        waitFor(() -> "网络链接失败，请检查网络连接。".equals(text(screen, "download_title")));

        // Once the network is back, continue closes the dialog and the download goes on until the
        // game starts.
        shadowOf(cm).setActiveNetworkInfo(network);
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), cellular);
        dialog.getWindow().getDecorView().findViewWithTag("dowuload_continue").performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void downloaderCreatesItsFolderRetriesAfterAFailureAndStopsQuietlyOnCancelOrDestroy() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The folder new does not exist yet; the downloader is expected to create it.
        File folder = new File(Files.createTempDirectory("private").toFile(), "new");
        String url = server.resourceUrl().replace("/resource", "/files/game.zip");
        // Stopping the server first makes the first start fail.
        server.stop();
        HucDownloader downloader = downloader(folder, url, calls);
        downloader.start();
        waitFor(() -> calls.contains("onDownloadFailed"));

        // A new server on the same port lets the same downloader instance retry and succeed.
        server = new ResourceServer(URI.create(url).getPort(), "1001", zip);
        downloader.start();
        waitFor(() -> calls.contains("onUnZipSuccess"));

        calls.clear();
        downloader.start();
        // Cancel right after start must keep onDownloadCompleted from firing; the sleep and idle
        // give any stray callback time to arrive.
        downloader.cancel();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.contains("onDownloadCompleted"));

        // decompress after destroy is only required to return without throwing.
        downloader.destroy();
        downloader.decompress(zip);
    }

    @Test
    public void resumeStartsOverWhenTheServerIgnoresRange() throws Exception {
        byte[] all = Files.readAllBytes(zip.toPath());
        // A bare server that always answers 200 with the whole zip, whatever Range header is sent.
        HttpServer ignoresRange = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ignoresRange.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, all.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(all);
            }
        });
        ignoresRange.start();
        File folder = Files.createTempDirectory("private").toFile();
        // Half a zip in the folder makes the downloader ask for a range.
        Files.write(new File(folder, "mitanor.zip").toPath(), Arrays.copyOf(all, all.length / 2));
        List<String> calls = new CopyOnWriteArrayList<>();
        try {
            downloader(folder, "http://127.0.0.1:" + ignoresRange.getAddress().getPort() + "/game.zip", calls).start();
            // Waits for either outcome, so a failure shows in the assertion below rather than as a
            // timeout.
            waitFor(() -> calls.contains("onUnZipSuccess") || calls.contains("onUnZipFailed"));
        } finally {
            ignoresRange.stop(0);
        }
        // Success with the right OBB shows the partial data was dropped and the full body written
        // from the start.
        assertTrue(calls.contains("onUnZipSuccess"));
        assertArrayEquals(obbData, Files.readAllBytes(new File(FileUtils.SD_CARD_PATH, OBB).toPath()));
    }

    @Test
    public void unpackersKeepEntriesInsideTheirFolder() throws Exception {
        File dest = new File(Files.createTempDirectory("root").toFile(), "dest");
        dest.mkdir();
        File climbing = new File(dest, "climbing.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(climbing))) {
            // Written as named, this entry would land beside dest rather than inside it.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
        }
        File sdParent = new File(FileUtils.SD_CARD_PATH).getParentFile();

        // unzip.decompress is expected to throw; UnzipUtil and the downloader's decompress are
        // expected to return without writing the entry.
        assertThrows(IOException.class, () -> unzip.decompress(climbing));
        UnzipUtil.decompressFile(dest.getPath(), climbing.getPath());
        new HucDownloader.Builder().context(app).build().decompress(climbing);

        // Neither the parent of dest nor the parent of external storage may gain the file.
        assertFalse(new File(dest.getParentFile(), "outside.txt").exists());
        assertFalse(new File(sdParent, "outside.txt").exists());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press is consumed and shows the press-again toast; a second one straight
        // after finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unzipDecompressesIntoTheGivenOrTheZipsOwnFolder() throws Exception {
        File dest = Files.createTempDirectory("dest").toFile();
        // The two-argument form unpacks into the given folder.
        unzip.decompress(zip.getPath(), dest.getPath());
        assertArrayEquals(obbData, Files.readAllBytes(new File(dest, OBB).toPath()));

        // The one-argument form unpacks beside the zip itself.
        unzip.decompress(zip);
        assertTrue(new File(zip.getParentFile(), "mitanor.txt").exists());
    }

    @Test
    public void unzipUtilSkipsMacMetadata() throws Exception {
        File macZip = new File(zip.getParentFile(), "mac.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(macZip))) {
            // An empty entry under __MACOSX comes before the real one; UnzipUtil is expected to
            // skip that whole folder.
            out.putNextEntry(new ZipEntry("__MACOSX/._data.bin"));
            out.putNextEntry(new ZipEntry("dir/data.bin"));
            out.write(obbData);
        }
        File dest = Files.createTempDirectory("dest").toFile();

        UnzipUtil.decompressFile(dest.getPath(), macZip.getPath());

        assertArrayEquals(obbData, Files.readAllBytes(new File(dest, "dir/data.bin").toPath()));
        assertFalse(new File(dest, "__MACOSX").exists());
    }

    /**
     * Starts a server for another id on a free port and repoints SERVER_URL. Checked exceptions
     * become unchecked so the helper can be used inside expressions.
     */
    private ResourceServer newServer(String appId) {
        try {
            ResourceServer started = new ResourceServer(0, appId, zip);
            HttpUtils.SERVER_URL = started.resourceUrl();
            return started;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HucDownloader downloader(File folder, String url, List<String> calls) {
        // A dynamic proxy logs each listener method name and returns null, which fits because
        // every OnDownloadListener method returns void.
        OnDownloadListener listener = (OnDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnDownloadListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // Builds a downloader for mitanor.zip in the given folder with isBreakpoint on, as the
        // resume tests need.
        return new HucDownloader.Builder().context(app).folder(folder.getPath()).name("mitanor.zip")
                .isBreakpoint(true).listener(listener).url(url).build();
    }

    /**
     * Creates, starts and resumes a fresh MainActivity and returns its window root for tag
     * lookups.
     */
    private static View launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    private static String text(View root, String tag) {
        // A missing tag or a view that is not a TextView throws, which fails the test.
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /**
     * Polls every 10 ms for up to 20 seconds, and fails with an AssertionError on timeout. Each
     * round idles the main looper first, so UI updates posted from background threads run before
     * the check.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
