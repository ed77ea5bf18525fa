/*
 * Downloads one file over HTTP or HTTPS on a background thread, can resume from the bytes already
 * on disk, then extracts it as a ZIP under FileUtils.SD_CARD_PATH and deletes the archive. Callers
 * build an instance with Builder and call start(). pause(), cancel() and destroy() only set flags
 * or drop the handler, and the download loop checks those flags between reads. Each stage posts a
 * Message to a Handler on the main looper, which turns it into an OnDownloadListener callback, so
 * the listener always runs on the main thread. Control passes from start to download(), then to
 * the worker thread in download(url), then to doHttpResponse, and then to decompress and its
 * helpers.
 */
package com.mitanor.downloadzipsdk.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mitanor.downloadzipsdk.http.HttpsHostnameVerifier;
import com.mitanor.downloadzipsdk.http.HttpsSSLSocketFactory;
import com.mitanor.downloadzipsdk.listener.OnDownloadListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HucDownloader {
    /**
     * Message.what codes shared by the send*Msg helpers and handleMessage. Both sides use these
     * constants, so the values only need to be distinct.
     */
    public static final int WHAT_DOWNLOADING = 1;
    public static final int WHAT_DOWNLOAD_COMPLETED = 2;
    public static final int WHAT_DOWNLOAD_FAILED = 4;
    public static final int WHAT_DOWNLOAD_PAUSE = 3;
    public static final int WHAT_DOWNLOAD_START = 0;
    public static final int WHAT_UNZIP_FAILED = 8;
    public static final int WHAT_UNZIP_PROGRESS = 6;
    public static final int WHAT_UNZIP_START = 5;
    public static final int WHAT_UNZIP_SUCCESS = 7;
    private static final int DEFAULT_BUFF_SIZE = 8192;

    private static final boolean DEFAULT_DIR = false;
    /**
     * When true, a partial file already on disk is kept and the request resumes after its length.
     * When false, calculateDownloadedLength deletes the partial file first.
     */
    public final boolean isBreakpoint;
    public final String url;
    public final String name;
    /**
     * Directory the download is saved in. createFile creates it when missing.
     */
    public final String folder;
    public OnDownloadListener onDownloadListener;
    private Context context;
    /**
     * Set by pause() and cancel(), cleared by start(), and checked by the download loop after each
     * read.
     */
    private boolean isPause;
    private boolean isCancel;
    /**
     * Set true before the worker thread starts and reset in finally blocks. While it is true,
     * start() does not launch a second download.
     */
    private boolean isDownloading;
    /**
     * Expected final size of the file: bytes already on disk plus the length the server reports.
     * The progress percentage is divided by this value.
     */
    private long totalSize = 0;

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread. destroy() clears
     * pending messages and nulls this field, after which the send helpers drop their messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // With no listener, every message is consumed and discarded.
            if (onDownloadListener == null) {
                return;
            }

            Bundle bundle = msg.getData();
            Object obj = msg.obj;

            switch (msg.what) {
                case WHAT_DOWNLOAD_START:
                    onDownloadListener.onDownloadStart();
                    break;
                case WHAT_DOWNLOADING:
                    // These keys must match the ones sendDownloadingMsg puts into the Bundle.
                    onDownloadListener.onDownloading(bundle.getLong("total"),
                            bundle.getLong("progress"), bundle.getInt("percent"));
                    break;
                case WHAT_DOWNLOAD_PAUSE:
                    onDownloadListener.onDownloadPause();
                    break;
                case WHAT_DOWNLOAD_COMPLETED:
                    onDownloadListener.onDownloadCompleted((File) obj);
                    break;
                case WHAT_DOWNLOAD_FAILED:
                    onDownloadListener.onDownloadFailed((Exception) obj);
                    break;
                case WHAT_UNZIP_START:
                    onDownloadListener.onUnZipStart();
                    break;
                case WHAT_UNZIP_PROGRESS:
                    // arg1 carries the percentage for the current entry and obj carries the
                    // entry's file name, as set by sendUnZipProgressMsg.
                    onDownloadListener.onUnZipProgress(msg.arg1, (String) obj);
                    break;
                case WHAT_UNZIP_SUCCESS:
                    onDownloadListener.onUnZipSuccess();
                    break;
                case WHAT_UNZIP_FAILED:
                    onDownloadListener.onUnZipFailed((Exception) obj);
                    break;
                default:
                    break;
            }
        }
    };

    public HucDownloader(Builder builder) {
        this.context = builder.context;
        this.url = builder.url;
        this.name = builder.name;
        this.folder = builder.folder;
        this.isBreakpoint = builder.isBreakpoint;
        this.onDownloadListener = builder.onDownloadListener;
    }

    protected boolean isBreakpoint() {
        return isBreakpoint;
    }

    public boolean isPause() {
        return isPause;
    }

    protected boolean isCancel() {
        return isCancel;
    }

    protected boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    /**
     * Clears both flags, then begins a download unless one is already running. Resuming after a
     * pause keeps the earlier bytes only when isBreakpoint is true.
     */
    public void start() {
        this.isPause = false;
        this.isCancel = false;
        if (!isDownloading) {
            download();
        }
    }

    public void pause() {
        this.isPause = true;
    }

    public void cancel() {
        this.isCancel = true;
    }

    /**
     * Stops the loop at its next flag check and removes every queued callback. Later messages are
     * dropped because the handler becomes null.
     */
    public void destroy() {
        cancel();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Builds folder plus either the configured name or a name derived from the URL. It creates the
     * folder when absent. It is called several times for one download, so all of those calls must
     * resolve to the same path.
     */
    protected File createFile(String url) {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = name == null ? createName(url) : name;
        return new File(dir.getAbsolutePath() + File.separator + fileName);
    }

    private String createName(String url) {
        if (url.contains("/") && url.contains(".")) {
            return url.substring(url.lastIndexOf("/") + 1);
        } else {
            // Otherwise the name is the current local time in this pattern followed by .zip. Calls
            // made in different seconds therefore produce different names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String date = sdf.format(new Date());
            return date + ".zip";
        }
    }

    /**
     * Checks the URL and connectivity on the calling thread and reports problems through the
     * listener instead of throwing. It then marks the download busy, posts the start message,
     * deletes the tree at FileUtils.getObbPath if it exists, and hands off to the worker thread.
     */
    private void download() {
        if (TextUtils.isEmpty(url)) {
            sendFailedMsg(new IOException("File download network address is empty."));
            return;
        }

        // Only the prefix is checked, and case is ignored, so both http and https URLs pass.
        if (!url.toUpperCase().startsWith("HTTP")) {
            sendFailedMsg(new IOException("File download address error, unable to download normal."));
            return;
        }

        if (!NetworkUtils.checkNetwork(context)) {
            sendFailedMsg(new NetworkErrorException("网络链接失败，请检查网络连接。"));
            return;
        }
        // Set before the thread exists, so a second start() in the meantime does not begin another
        // download.
        setDownloading(true);

        sendStartMsg();
        File obbPath = new File(FileUtils.getObbPath(context));
        if (obbPath.exists()) {
            deleteDir(obbPath);
        }
        download(url);
    }

    /**
     * 根据地址下载文件
     */
    protected void download(final String url) {
        // All network and file work runs on this thread. Any exception it throws is reported as a
        // download failure.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    URL fileUrl = new URL(url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) fileUrl.openConnection();
                    // HTTPS connections use this SDK's own hostname verifier and socket factory
                    // instead of the platform defaults.
                    if (url.toUpperCase().startsWith("HTTPS")) {//https请求走此分支
                        ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new HttpsHostnameVerifier());
                        ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(HttpsSSLSocketFactory.factory());
                    }
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg," +
                            "application/x-shockwave-flash, application/xaml+xml," +
                            "application/vnd.ms-xpsdocument, application/x-ms-xbap," +
                            "application/x-ms-application, application/vnd.ms-excel," +
                            "application/vnd.ms-powerpoint, application/octet-stream, application/msword, */*");
                    httpURLConnection.setRequestProperty("Accept-Ranges", "bytes");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Connection", "close");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");// 设置不对响应数据进行GZIP解压缩
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("User-Agent", DLUtil.DEFAULT_USER_AGENT);

                    // The number of bytes on disk becomes the start of the Range header. Example:
                    // a 3000-byte partial file requests bytes=3000-, and no file or resume
                    // disabled requests bytes=0-.
                    long fileLength = calculateDownloadedLength(url);
                    httpURLConnection.setRequestProperty("RANGE", "bytes=" + fileLength + "-");
                    httpURLConnection.connect();
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {//服务器忽略了RANGE，从头写入
                        fileLength = 0;
                    }
                    // A 416 response is taken to mean the file is already complete. The file is
                    // reported complete and extracted without reading a body.
                    if (httpURLConnection.getResponseCode() == 416) {
                        sendCompletedMsg(createFile(url));
                        decompress(createFile(url));
                        return;
                    }
                    long cloudLength = 0;
                    // getContentLengthLong exists only from API 24. getContentLength returns -1
                    // when the length is unknown or does not fit in an int.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cloudLength = httpURLConnection.getContentLengthLong();
                    } else {
                        cloudLength = httpURLConnection.getContentLength();
                    }

                    InputStream inputStream = httpURLConnection.getInputStream();
                    // For a 206 response, cloudLength is the number of bytes remaining, not the
                    // full size.
                    doHttpResponse(inputStream, cloudLength, fileLength, createFile(url));
                } catch (Exception e) {
                    sendFailedMsg(e);
                } finally {
                    // Clears the busy flag on every exit from this thread, including the 416 path
                    // and exceptions.
                    setDownloading(false);
                }
            }
        }.start();
    }

    /**
     * 计算已下载的长度
     */
    private long calculateDownloadedLength(String url) {
        // Also deletes a leftover file when resuming is off, so the download starts from offset 0.
        File file = createFile(url);
        long length = 0;
        if (file.exists()) {
            if (isBreakpoint()) {
                length = file.length();
            } else {
                file.delete();
            }
        }
        return length;
    }

    /**
     * 处理http返回请求
     */
    protected void doHttpResponse(InputStream inputStream, long cloudLength, long fileLength, File file) {
        // Writes the response into file starting at offset fileLength and posts progress after
        // each chunk. It ends in one of three ways: a pause message, completion followed by
        // extraction, or nothing when cancelled. Both streams are always closed and the busy flag
        // is cleared.
        RandomAccessFile randomAccessFile = null;
        try {
            int len;

            int bufferSize = 2048;
            byte[] buf = new byte[bufferSize];
            // Example: 3000 bytes on disk and a remaining body of 7000 bytes give totalSize 10000.
            // With nothing on disk, totalSize is just the content length.
            if (fileLength != 0 && fileLength != -1) {
                totalSize = fileLength + cloudLength;
            } else {
                totalSize = cloudLength;
            }
            long currentSize = 0;
            // Reached only when the server reports a zero-length remainder. The file is reported
            // complete but is not extracted.
            if (totalSize != 0 && totalSize == fileLength) {
                sendCompletedMsg(file);
                return;
            }
            // totalSize is zero. If fileLength is also zero, the download fails. Otherwise the
            // file is reported complete when resuming, or deleted when not.
            if (totalSize == 0) {
                if (fileLength == 0) {
                    sendFailedMsg(new IOException("The file length value is 0 and cannot be downloaded properly"));
                } else {
                    if (isBreakpoint()) {
                        sendCompletedMsg(file);
                    } else {
                        file.delete();
                    }
                }
                return;
            }
            // Mode rw opens or creates the file. Seeking to fileLength appends after the resumed
            // bytes, or writes from the start when fileLength is 0.
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.seek(fileLength);
            while ((len = inputStream.read(buf)) != -1) {
                // The flags are checked after a chunk is read but before it is written. That chunk
                // is discarded, and the next resume requests it again from the file length.
                if (isPause()) {
                    break;
                }
                if (isCancel()) {
                    break;
                }
                randomAccessFile.write(buf, 0, len);
                currentSize += len;
                long progress = currentSize + fileLength;
                // Example: 5000 bytes written in total out of 10000 gives 50. Multiplying by 100
                // as a long avoids int overflow on large files.
                int percent = (int) (progress * 100L / totalSize);
                sendDownloadingMsg(totalSize, progress, percent);
            }
            randomAccessFile.close();
            // A cancel posts no message, and the partial file stays on disk.
            if (isPause()) {
                sendPauseMsg();
            } else if (!isCancel()) {
                sendCompletedMsg(file);
                decompress(file);
            }
        } catch (Exception e) {
            sendFailedMsg(e);
        } finally {
            // Runs even after the early returns above, so the busy flag never stays set.
            setDownloading(false);

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    sendFailedMsg(e);
                }
            }

            // The file was already closed after the loop. Closing an already closed
            // RandomAccessFile again has no effect.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    sendFailedMsg(e);
                }
            }
        }
    }

    protected void sendStartMsg() {
        // Copies the field into a local variable, so a destroy() that nulls it between the check
        // and the send cannot cause a null dereference. Every send helper below repeats this
        // pattern.
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_START;
        handler.sendMessage(msg);
    }

    protected void sendPauseMsg() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_PAUSE;
        handler.sendMessage(msg);
    }

    protected void sendCompletedMsg(File file) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_COMPLETED;
        msg.obj = file;
        handler.sendMessage(msg);
    }

    protected void sendFailedMsg(Exception e) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_FAILED;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    /**
     * Puts the values in a Bundle because a Message has only two int args, and the sizes are
     * longs.
     */
    protected void sendDownloadingMsg(long total, long progress, int percent) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOADING;
        Bundle bundle = new Bundle();
        bundle.putLong("total", total);
        bundle.putLong("progress", progress);
        bundle.putInt("percent", percent);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    protected void sendStartUnZipMsg() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_UNZIP_START;
        handler.sendMessage(msg);
    }

    /**
     * The percentage goes in arg1 and the entry name in obj, which matches the handler's
     * WHAT_UNZIP_PROGRESS case.
     */
    protected void sendUnZipProgressMsg(int progress, String name) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_UNZIP_PROGRESS;
        msg.arg1 = progress;
        msg.obj = name;
        handler.sendMessage(msg);
    }

    protected void sendUnZipSuccessMsg() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_UNZIP_SUCCESS;
        handler.sendMessage(msg);
    }

    protected void sendUnZipFailedMsg(Exception e) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = WHAT_UNZIP_FAILED;
        msg.obj = e;
        handler.sendMessage(msg);
    }


    /**
     * Deletes children depth-first and returns false at the first one that cannot be deleted,
     * leaving the rest in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Removes the archive after a successful extraction. Directories at that path are left alone.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);

        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Collects settings for the constructor without checking them. A missing url shows up later as
     * a failure message when start() is called.
     */
    public static class Builder {
        private Context context;
        private String url;
        private String name;
        private String folder;
        private boolean isBreakpoint;
        private OnDownloadListener onDownloadListener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder folder(String folder) {
            this.folder = folder;
            return this;
        }

        public Builder isBreakpoint(boolean isBreakpoint) {
            this.isBreakpoint = isBreakpoint;
            return this;
        }

        public Builder listener(OnDownloadListener onDownloadListener) {
            this.onDownloadListener = onDownloadListener;
            return this;
        }

        public HucDownloader build() {
            return new HucDownloader(this);
        }
    }

    /**
     * Extracts the downloaded archive and deletes it only when extraction succeeds. Any exception,
     * including a rejected entry path, is reported as an unzip failure. In that case the archive
     * and any entries already written stay on disk.
     */
    public void decompress(File file) {
        sendStartUnZipMsg();
        try {
            ZipInputStream zis;
            //按 GBK 编码读取条目名
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This ZipInputStream constructor takes a charset only from API 24. Older versions
                // read entry names as UTF-8.
                zis = new ZipInputStream(new CheckedInputStream(new FileInputStream(file), new CRC32()), Charset.forName("GBK"));
            } else {
                zis = new ZipInputStream(new CheckedInputStream(new FileInputStream(file), new CRC32()));
            }
            doDecompress(zis);
            zis.close();
            sendUnZipSuccessMsg();
            deleteFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            sendUnZipFailedMsg(e);
        }
    }

    private void doDecompress(ZipInputStream zis) throws Exception {
        ZipEntry zipEntry = null;
        // The trailing separator stops a sibling folder whose name merely begins with the root's
        // name from passing the prefix test.
        String root = new File(FileUtils.SD_CARD_PATH).getCanonicalPath() + File.separator;
        while ((zipEntry = zis.getNextEntry()) != null) {
            // Entries whose names contain .apk or any of these text-file names are skipped without
            // being written.
            if (zipEntry.getName().contains(".apk") || zipEntry.getName().contains("mitanor.txt") ||
                    zipEntry.getName().contains("MitanorCom.txt") || zipEntry.getName().contains("byfencom.txt")
                    || zipEntry.getName().contains("MitaNorCom.txt")) {
                continue;
            }

            String path = FileUtils.SD_CARD_PATH + File.separator + zipEntry.getName();
            File file = new File(path);
            // Comparing canonical paths rejects entries such as ../x that resolve outside the
            // root. One such entry aborts the whole extraction.
            if (!file.getCanonicalPath().startsWith(root)) {
                throw new IOException("Zip entry is outside of the target folder: " + zipEntry.getName());
            }
            fileProber(file);
            if (zipEntry.isDirectory()) {
                file.mkdirs();
            } else {
                // getSize() can be -1 when the entry header does not state the size. The progress
                // guard then reports 0.
                doDecompressFile(file, zis, zipEntry.getSize());
            }
            zis.closeEntry();
        }
    }

    private void doDecompressFile(File file, ZipInputStream zis, long size) throws Exception {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        int len = 0;
        byte[] buf = new byte[DEFAULT_BUFF_SIZE];
        long unZipLen = 0;
        while ((len = zis.read(buf, 0, DEFAULT_BUFF_SIZE)) != -1) {
            bos.write(buf, 0, len);
            unZipLen += len;
            // Example: 4096 of 16384 bytes written gives 25. One message is posted per buffer
            // read, and a read is at most 8192 bytes.
            sendUnZipProgressMsg(size > 0 ? (int) (unZipLen * 100L / size) : 0, file.getName());
        }
        bos.close();
    }

    /**
     * Creates missing ancestors of file, recursing upward until it reaches an existing directory
     * and then creating directories back down.
     */
    public static void fileProber(File file) throws Exception {
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            fileProber(parentFile);
            parentFile.mkdirs();
        }
    }

}
