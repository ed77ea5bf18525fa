/*
 * Stand-in for the expansion file helpers of Google Play's downloader library, doing the real file
 * work on the app's OBB folder (external storage root/Android/obb/<package>).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static boolean canWriteOBBFile(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android"
                + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + fileName;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
