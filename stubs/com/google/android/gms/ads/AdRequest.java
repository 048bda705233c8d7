/* Stand-in for the Google Mobile Ads SDK (not served here): AdRequest, an empty request. */
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
