/*
 * Stand-in for Unity's OBB downloader, which needs Google Play's licence server; not rebuilt here.
 * As a licence stand-in its check always ends refused (unlicensed): it downloads nothing and logs
 * that, under the tag "UnityDownloader".
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.util.Log;

public class UnityDownloader {

    private final Activity activity;

    public UnityDownloader(Activity activity) {
        this.activity = activity;
    }

    public void StartService() {
        Log.i("UnityDownloader", "licence check for " + activity.getPackageName()
                + " refused (unlicensed): nothing is downloaded");
    }

    public void onStop() {
    }

    public void onResume() {
    }
}
