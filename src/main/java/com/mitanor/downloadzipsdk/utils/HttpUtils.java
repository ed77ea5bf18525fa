/*
 * Performs one blocking GET against the resource server, sending the given parameters as a
 * URL-encoded query. The response body or any failure is reported to an OnDownloadListener on the
 * caller's thread. The call holds that thread until the reply arrives or a 10-second timeout runs
 * out.
 */
package com.mitanor.downloadzipsdk.utils;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    /**
     * 资源服务器地址，可用系统属性 mitanor.server 指定，默认是本机
     */
    public static String SERVER_URL = System.getProperty("mitanor.server", "http://127.0.0.1:8787/resource");

    public static void requestGet(Map<String, String> params, OnDownloadListener listener) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The first pair gets ? and later pairs get &; for example, {a=b c} becomes
                // ?a=b+c. Pairs follow the map's iteration order, and an empty map adds no query.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The query is appended directly, so SERVER_URL must not already contain one.
            connection = (HttpURLConnection) new URL(SERVER_URL + query).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", DLUtil.DEFAULT_USER_AGENT);
            // Any status other than 200, including other 2xx codes, goes to onRequestFailed with
            // the status in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
            }
            // The listener is called inside the try, so an exception thrown by onRequestSuccess
            // itself also reaches onRequestFailed.
            listener.onRequestSuccess(body.toString("UTF-8"));
        } catch (Exception e) {
            // Encoding, URL, connection, timeout and status failures all end here; nothing is
            // thrown to the caller.
            listener.onRequestFailed(e);
        } finally {
            // Runs on both the success and the failure path, and skips the call when the URL never
            // produced a connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
