/*
 * Holds the User-Agent value that HttpUtils sends with each request.
 */
package com.mitanor.downloadzipsdk.utils;

public class DLUtil {

    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) downloadzipsdk";
}
