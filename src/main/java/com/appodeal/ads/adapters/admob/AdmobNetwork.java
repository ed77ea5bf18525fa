/*
 * Translates Google Mobile Ads request error codes into the SDK's LoadingError values. It also
 * pairs an ad unit key with its prepared AdRequest in one immutable object that is handed to ad
 * loaders.
 */
package com.appodeal.ads.adapters.admob;

import com.appodeal.ads.LoadingError;
import com.google.android.gms.ads.AdRequest;

public class AdmobNetwork {

    public static LoadingError mapError(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return LoadingError.RequestError;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return LoadingError.ConnectionError;
            case AdRequest.ERROR_CODE_NO_FILL:
                return LoadingError.NoFill;
            // Any other code falls back to InternalError, both ERROR_CODE_INTERNAL_ERROR and an
            // unlisted value such as 42.
            default:
                return LoadingError.InternalError;
        }
    }

    public static final class RequestParams {

        public final String key;
        public final AdRequest request;

        public RequestParams(String key, AdRequest request) {
            this.key = key;
            this.request = request;
        }
    }
}
