/*
 * Stand-in for the Appodeal ad SDK's load errors; the SDK is not rebuilt here.
 */
package com.appodeal.ads;

public enum LoadingError {
    InternalError,
    RequestError,
    ConnectionError,
    NoFill
}
