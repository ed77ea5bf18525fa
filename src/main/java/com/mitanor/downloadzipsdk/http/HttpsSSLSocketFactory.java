/*
 * Returns the process-wide default SSL socket factory of HttpsURLConnection, fetched again on
 * every call.
 */
package com.mitanor.downloadzipsdk.http;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsSSLSocketFactory {

    public static SSLSocketFactory factory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
