/*
 * Gates the launch of a configured activity behind a one-time download and unpack of a zip
 * resource. onCreate reads a game id and a target class name from a JSON asset. If the per-version
 * unzip flag in SharedPreferences is already true, it starts that class at once; otherwise it
 * builds the screen from asset layouts, asks the server for file info and watches network changes.
 * The server reply, handled on the UI thread, creates a HucDownloader whose listener is this
 * activity; its callbacks update the title, button and progress bar, and a successful unzip stores
 * the flag and launches the target. isWifi and isDisconnect are written by the network callback
 * and read when a download starts or fails.
 */
package com.mitanor.downloadzipsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;
import com.mitanor.downloadzipsdk.utils.AssetsViewHelper;
import com.mitanor.downloadzipsdk.utils.DensityUtil;
import com.mitanor.downloadzipsdk.utils.FileUtils;
import com.mitanor.downloadzipsdk.utils.HttpUtils;
import com.mitanor.downloadzipsdk.utils.HucDownloader;
import com.mitanor.downloadzipsdk.utils.NetworkUtils;
import com.mitanor.downloadzipsdk.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnDownloadListener {

    /**
     * Prefix of the SharedPreferences file name. The app version code is appended, so each version
     * keeps its own unzip flag.
     */
    private static final String PREFERENCES_FILE_NAME = "mitanor";
    private ImageView mAppIcon;
    private TextView mAppName, mDownloadbtn, mAppSummary, mDownloadTitle;
    private ImageView mBottomBg;
    private String mFilePath;

    private ProgressBar mProgressBar;
    private HucDownloader downloader;
    private long mFileSize;
    /**
     * Time of the last back press that showed the exit hint; 0 means there has been none yet.
     */
    private long exitTime = 0;

    private AlertDialog alertDialog;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * Written by the network callback. isWifi stays false until a validated Wi-Fi network is
     * reported, so a downloader created before that starts paused.
     */
    private boolean isWifi;
    private boolean isDisconnect;
    private Bitmap bottomBg;
    /**
     * Stays 0 if game_id is missing or the JSON asset fails to parse, and onCreate treats 0 as
     * invalid config.
     */
    private int mGameId;

    private String mStartActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen shows download and unzip progress.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String forJson = FileUtils.getAssetsJson("mitanor/mitanor.json", this);
        try {
            JSONObject jsonObject = new JSONObject(forJson);
            mGameId = jsonObject.getInt("game_id");
            mStartActivity = jsonObject.getString("activity");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse failure leaves mGameId at 0 or mStartActivity null, so both cases end here with
        // a toast and no layout set.
        if (mGameId == 0 || TextUtils.isEmpty(mStartActivity)) {
            Toast.makeText(this, "数据异常无法下载，请联系客服！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is only set true after a successful unzip, so a finished install skips straight
        // to the target activity.
        if (isUnZipSuccess()) {
            startActivity();
        } else {
            int orientation = getResources().getConfiguration().orientation;
            View layoutView = null;
            // The layout and the bottom image are picked as a pair from assets by the current
            // orientation.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
                layoutView = AssetsViewHelper.with(this).getAssetsLayout("activity_land_main.xml");
                bottomBg = AssetsViewHelper.with(this).getImageFromAssetsFile("bf_land_main_bottom_bg.png");
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                layoutView = AssetsViewHelper.with(this).getAssetsLayout("activity_main.xml");
                bottomBg = AssetsViewHelper.with(this).getImageFromAssetsFile("bf_main_bottom_bg.png");
            }
            // initView needs the layout and bitmap loaded above, and initData needs the views that
            // initView looked up, so this order is required.
            setContentView(layoutView);
            initView(layoutView);
            initData();

            initNetWorkCallBack();
        }
    }

    private void initView(View layoutView) {
        mAppIcon = (ImageView) AssetsViewHelper.with(this).getViewByTag(layoutView, "app_icon");
        mAppName = (TextView) AssetsViewHelper.with(this).getViewByTag(layoutView, "app_name");
        mDownloadbtn = (TextView) AssetsViewHelper.with(this).getViewByTag(layoutView, "app_download");
        mAppSummary = (TextView) AssetsViewHelper.with(this).getViewByTag(layoutView, "app_summary");
        mDownloadTitle = (TextView) AssetsViewHelper.with(this).getViewByTag(layoutView, "download_title");
        mBottomBg = (ImageView) AssetsViewHelper.with(this).getViewByTag(layoutView, "bottom_bg");
        mProgressBar = (ProgressBar) AssetsViewHelper.with(this).getViewByTag(layoutView, "progress_bar");

        mBottomBg.setImageBitmap(bottomBg);

        mDownloadbtn.setBackground(AssetsViewHelper.with(this).getDrawable("bf_download_btn_bg.xml"));
        mProgressBar.setProgressDrawable(AssetsViewHelper.with(this).getDrawable("greenprogress.xml"));
    }

    private void initData() {
        mAppIcon.setImageDrawable(Utils.getAppIcon(this));
        mAppName.setText(Utils.getAppName(this));
        requestFileData();
        // With no downloader yet (file info not received, or the request failed), a tap retries
        // the info request. Otherwise it resumes a paused download or pauses a running one.
        mDownloadbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloader == null) {
                    requestFileData();
                    return;
                }
                if (downloader.isPause()) {
                    downloader.start();
                } else {
                    downloader.pause();
                }

            }
        });
    }

    /**
     * Registers a request with the builder's default capabilities. Its callbacks update isWifi and
     * isDisconnect, and onDestroy unregisters it.
     */
    private void initNetWorkCallBack() {
        networkCallback = new NetworkCallbackImpl();
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request = builder.build();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void requestFileData() {
        // Offline is checked before starting the thread, so the user sees the retry text instead
        // of nothing.
        if (!NetworkUtils.checkNetwork(this)) {
            mDownloadTitle.setText("网络链接失败，请检查网络连接。");
            mDownloadbtn.setText("重试");
            return;
        }
        mDownloadbtn.setText("暂停");
        // Network I/O runs on a new thread because it is not allowed on the main thread. The reply
        // comes back through onRequestSuccess or onRequestFailed, which switch to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query carries the game id and the current version code as strings, for
                // example app_id "42" and code "7".
                Map map = new HashMap();
                map.put("app_id", String.valueOf(mGameId));
                int version = Utils.getVersion(MainActivity.this);
                map.put("code", version + "");
                HttpUtils.requestGet(map, MainActivity.this);
            }
        }).start();
    }

    private void startDownloader(String data) {
        downloader = new HucDownloader.Builder()
                .folder(FileUtils.getAppPrivateFilePath(this))
                .context(MainActivity.this)
                .name("mitanor.zip")
                .isBreakpoint(true)
                .listener(MainActivity.this)
                .url(data)
                .build();
        // Off Wi-Fi the downloader is created paused and the button reads continue, so the user
        // must opt in to mobile data.
        if (isWifi) {
            downloader.start();
        } else {
            downloader.pause();
            mDownloadTitle.setText("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
            mDownloadbtn.setText("继续");
        }
    }


    /**
     * Any msg in the reply is toasted. If a data object exists, its path and size are read and the
     * size and free space are shown. The path, passed through Utils.replaceString, becomes the
     * download URL. A data object without path or size throws and shows the error toast, and
     * downloader stays null, so the button retries the request.
     */
    private void jsonRequest(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String msg = jsonObject.optString("msg");
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                mFilePath = data.getString("path");
                mFileSize = data.getLong("size");
                String result = "资源大小：" + FileUtils.byteTransform(mFileSize) + "/当前剩余：" + FileUtils.getSDFreeSpace();
                mAppSummary.setText(result);

                startDownloader(Utils.replaceString(mFilePath));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "数据异常请联系在线客服", Toast.LENGTH_SHORT).show();
        }
    }

    private void startActivity() {
        try {
            // The target is loaded by the class name from the JSON asset. If the class is not
            // found, the exception is printed and this activity stays open.
            Class<?> aClass = Class.forName(mStartActivity);
            Intent intent = new Intent(this, aClass);
            startActivity(intent);
            // finish removes this screen, so pressing back in the target does not return here.
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void commitSharedPreferences(boolean isSuccess) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILE_NAME + Utils.getVersion(this), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("unzip_success", isSuccess);
        // commit writes synchronously, so the flag is stored before startActivity finishes this
        // activity.
        editor.commit();
    }

    private boolean isUnZipSuccess() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILE_NAME + Utils.getVersion(this), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("unzip_success", false);
    }

    // 取消注册网络监听回调
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks skip unregistering when onCreate returned early and never registered the
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public void onRequestSuccess(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // jsonRequest updates views, so it must run on the UI thread.
                jsonRequest(json);
            }
        });
    }

    @Override
    public void onRequestFailed(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("网络链接失败，请检查网络连接。");
                mDownloadbtn.setText("重试");
            }
        });
    }

    @Override
    public void onDownloadStart() {
        mDownloadTitle.setText("开始下载资源");
        mDownloadbtn.setText("暂停");
    }

    @Override
    public void onDownloadPause() {
        mDownloadTitle.setText("下载已暂停");
        mDownloadbtn.setText("继续");
    }

    @Override
    public void onDownloading(long loaded, long total, int progress) {
        String synopsis = "正在下载中(" + progress + "%)";
        mDownloadTitle.setText(synopsis);
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadCompleted(File folder) {
        mDownloadTitle.setText("下载完成");
        mDownloadbtn.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadFailed(Exception e) {
        // Once the network callback has reported a loss, the exception's own message is shown
        // instead of the generic failure text.
        if (!isDisconnect) {
            mDownloadTitle.setText("下载失败");
        } else {
            mDownloadTitle.setText(e.getMessage());
        }
    }

    @Override
    public void onUnZipStart() {
        mDownloadTitle.setText("开始解压资源");
    }

    @Override
    public void onUnZipProgress(int progress, String fileName) {
        // The same progress bar is reused for unzip progress after the download.
        mProgressBar.setProgress(progress);
        String synopsis = "正在解压" + fileName + ",解压过程不消耗流量(" + progress + "%)";
        mDownloadTitle.setText(synopsis);
    }

    @Override
    public void onUnZipSuccess() {
        mDownloadTitle.setText("解压完成");
        // The flag is saved before launching, so the next start of this version skips the
        // download.
        commitSharedPreferences(true);
        startActivity();
    }

    @Override
    public void onUnZipFailed(Exception e) {
        mDownloadTitle.setText("解压失败");
        // Storing false keeps the download screen on the next launch of this version.
        commitSharedPreferences(false);
    }

    private void showNormalDialog(String msg) {

        // A single dialog is reused, and returning while it is showing stops repeated cellular
        // callbacks from stacking it.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).create();
        }
        if (alertDialog.isShowing()) {
            return;
        }
        alertDialog.show();

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog is a fixed 450 by 250 dp, converted to pixels for the current density.
        params.width = DensityUtil.dip2px(this, 450);
        params.height = DensityUtil.dip2px(this, 250);

        window.setAttributes(params);
        // The layout and both button listeners are rebuilt each time the dialog is shown.
        View view = AssetsViewHelper.with(this).getAssetsLayout("dialog_network_hint.xml");
        TextView mDialogSummary = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dialog_summary");
        TextView mCancel = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dowuload_cancel");
        TextView mDownload = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dowuload_continue");

        window.setContentView(view);
        mDialogSummary.setText(msg);
        // The dialog is not cancelable, so only its two buttons close it.
        alertDialog.setCancelable(false);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue resumes the download over mobile data; downloader may still be null if
                // file info has not arrived.
                if (downloader != null) {
                    downloader.start();
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Callbacks run on the connectivity service's thread, not the UI thread, so the dialog is
     * posted with runOnUiThread.
     */
    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            isDisconnect = false;
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            isDisconnect = true;
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            // Only validated networks count. Wi-Fi sets isWifi, while cellular pauses any download
            // and asks the user whether to continue.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isWifi = true;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    isWifi = false;
                    if (downloader != null) {
                        downloader.pause();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNormalDialog("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
                        }
                    });
                }
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit. A press at 10000 ms stores exitTime, and a
            // second at 11500 ms gives 1500, which is not over 2000, so finish runs. Because
            // exitTime starts at 0, the first press always shows the hint.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default back handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
