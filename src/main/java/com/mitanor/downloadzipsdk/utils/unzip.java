/*
 * Static helpers that extract a ZIP archive, by default into the folder that holds the archive.
 * Every overload leads to decompress(File, File), which streams the entries in order through a
 * ZipInputStream. doDecompress checks each entry's path and creates folders, and doDecompressFile
 * copies the entry's bytes. Exceptions reach the caller, including the IOException for an entry
 * that resolves outside dest, and extraction stops partway with earlier entries already written.
 */
package com.mitanor.downloadzipsdk.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class unzip {
    private static final int DEFAULT_BUFF_SIZE = 1024;

    private static final boolean DEFAULT_DIR = false;


    public static void decompress(String filePath) throws Exception {
        decompress(new File(filePath));
    }

    public static void decompress(File file) throws Exception {
        // Extracts next to the archive, using its parent folder as the destination.
        decompress(file, file.getParentFile());
    }

    public static void decompress(String filePath, String dest) throws Exception {
        decompress(new File(filePath), new File(dest));
    }

    public static void decompress(File file, File dest) throws Exception {
        CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new CRC32());
        // This constructor reads entry names as UTF-8.
        ZipInputStream zis = new ZipInputStream(cis);
        doDecompress(dest, zis);
        zis.close();
    }

    private static void doDecompress(File dest, ZipInputStream zis) throws Exception {
        ZipEntry zipEntry = null;
        // The canonical root with a trailing separator is the prefix every entry's resolved path
        // must start with.
        String root = dest.getCanonicalPath() + File.separator;
        while ((zipEntry = zis.getNextEntry()) != null) {

            // The path is built from dest as given, then made canonical for the check, so relative
            // or symlinked destinations still compare consistently.
            String path = dest.getPath() + File.separator + zipEntry.getName();
            File file = new File(path);
            if (!file.getCanonicalPath().startsWith(root)) {
                throw new IOException("Zip entry is outside of the target folder: " + zipEntry.getName());
            }
            // Creates the entry's missing parent folders before its file or directory is made.
            fileProber(file);
            if (zipEntry.isDirectory()) {
                file.mkdirs();
            } else {
                doDecompressFile(file, zis);
            }
            zis.closeEntry();
        }
    }

    private static void doDecompressFile(File file, ZipInputStream zis) throws Exception {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        int len = 0;
        byte[] buf = new byte[DEFAULT_BUFF_SIZE];
        // Reads stop at the end of the current entry, so each file receives exactly its own bytes.
        while ((len = zis.read(buf, 0, DEFAULT_BUFF_SIZE)) != -1) {
            bos.write(buf, 0, len);
        }
        bos.close();
    }

    /**
     * Recurses up to the first existing ancestor, then creates each missing folder on the way back
     * down.
     */
    public static void fileProber(File file) throws Exception {
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            fileProber(parentFile);
            parentFile.mkdirs();
        }
    }

}
