/*
 * Extracts a ZIP archive into destPath. Entries under the macOS __MACOSX folder are skipped, and
 * an entry whose path resolves outside destPath is rejected. Entries are listed with a
 * ZipInputStream, but each file's bytes are read through a separate ZipFile opened on the same
 * archive. Errors are printed and swallowed, so callers get no failure signal and may be left with
 * partial output.
 */
package com.mitanor.downloadzipsdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

    private static final String MAC_IGNORE = "__MACOSX/";

    // 不处理Mac系统自动生成的文件夹__MACOSX/
    public static void decompressFile(String destPath, String zipPath) {
        // An empty destination or a missing archive returns without doing anything.
        if (TextUtils.isEmpty(destPath)) return;
        try {
            File file = new File(zipPath);
            if (!file.exists()) {
                return;
            }
            ZipFile zFile = new ZipFile(file);

            ZipInputStream inZip = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry;
            String szName = "";
            String root = new File(destPath).getCanonicalPath() + File.separator;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Uses contains, so entries inside that folder are ignored at any depth.
                if (szName != null && szName.contains(MAC_IGNORE)) continue;
                File f = new File(destPath + File.separator + szName);
                // Example: destPath /a/out with entry ../x resolves to /a/x. That path fails the
                // prefix test and ends extraction.
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry is outside of the target folder: " + szName);
                }
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    f.mkdirs();
                } else {
                    File parent = f.getParentFile();
                    // Parent folders are created for file entries because an archive need not list
                    // directory entries first.
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    // 获取文件的输出流
                    byte[] buffer = new byte[1024];
                    OutputStream out = new FileOutputStream(f);
                    InputStream in = zFile.getInputStream(zipEntry);
                    int len;
                    // 读取（字节）字节到缓冲区
                    while ((len = in.read(buffer)) != -1) {
                        // 从缓冲区（0）位置写入（字节）字节
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                }
            }
            inZip.close();
            zFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
