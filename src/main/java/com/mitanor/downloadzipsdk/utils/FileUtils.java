/*
 * Small file helpers. They read a text asset, build the app-private and OBB folder paths, and
 * report free space on external storage as a human-readable size.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * Resolved once when the class loads, so every path below shares the external storage root of
     * that moment.
     */
    public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String getAssetsJson(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // An asset that cannot be read gives an empty string rather than an exception, the
            // same result as an empty file.
            return "";
        }
    }

    public static String getAppPrivateFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getObbPath(Context context) {
        // Builds <external root>/Android/obb/<package name> for the running package.
        return SD_CARD_PATH + File.separator + "Android" + File.separator + "obb" + File.separator + context.getPackageName();
    }

    public static String getSDFreeSpace() {
        return byteTransform(new StatFs(SD_CARD_PATH).getAvailableBytes());
    }

    /**
     * Values under 1024 stay in whole bytes, such as 512B. Larger values are divided by 1024 until
     * they drop below 1024 or reach TB; the loop runs at least once, so unit is never left at -1.
     * For example, 1536 gives 1.50KB and 1048576 gives 1.00MB.
     */
    public static String byteTransform(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device language.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
