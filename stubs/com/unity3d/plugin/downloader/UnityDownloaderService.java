/*
 * Stand-in for Unity's OBB downloader service over Google Play's licence-backed expansion files;
 * not rebuilt here. It only holds the key and salt that the game hands it.
 */
package com.unity3d.plugin.downloader;

public class UnityDownloaderService {

    public static String BASE64_PUBLIC_KEY;
    public static byte[] SALT;
}
