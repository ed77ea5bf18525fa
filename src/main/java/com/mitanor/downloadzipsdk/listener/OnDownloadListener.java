/*
 * Callbacks for three stages in turn: the resource request, then the zip download with progress,
 * pause and completion folder, then unpacking with per-file progress. Each stage ends in either a
 * success or a failure call.
 */
package com.mitanor.downloadzipsdk.listener;

import java.io.File;

public interface OnDownloadListener {

    void onRequestSuccess(String json);

    void onRequestFailed(Exception e);

    void onDownloadStart();

    void onDownloadPause();

    void onDownloading(long loaded, long total, int progress);

    void onDownloadCompleted(File folder);

    void onDownloadFailed(Exception e);

    void onUnZipStart();

    void onUnZipProgress(int progress, String fileName);

    void onUnZipSuccess();

    void onUnZipFailed(Exception e);
}
