/* Stand-in for the Google Mobile Ads SDK (not served here): LoadAdError. The stand-in only
 * reports one when a test sets MobileAds.failNextLoadWith. */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        // The SDK's LoadAdError gives a JSON form from toString instead of this one.
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
