/*
 * Reads this app's icon, label and version code from the package manager, and percent-encodes a
 * path for use in a URL.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.nio.charset.StandardCharsets;

public class Utils {

    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Gives 0 when the package manager cannot find the app's own package.
            return 0;
        }
    }

    /**
     * 把地址中不能直接出现在 URL 里的字符（空格、中文等）编码成 %XX
     */
    public static String replaceString(String path) {
        StringBuilder url = new StringBuilder();
        // Works on UTF-8 bytes, so one Chinese character becomes three %XX groups.
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            // The & 0xFF mask turns a signed byte into 0 to 255, so bytes of multi-byte characters
            // count as 0x80 or more.
            int c = b & 0xFF;
            // Control bytes, space, DEL, every non-ASCII byte and the listed punctuation are
            // encoded, so a b becomes a%20b, while / : ? & stay as they are.
            if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) >= 0) {
                url.append(String.format("%%%02X", c));
            } else {
                url.append((char) c);
            }
        }
        return url.toString();
    }
}
