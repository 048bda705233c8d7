/* Stand-in for the Google Mobile Ads SDK (not served here): AdListener for banners, the old
 * interstitial and AdLoader. A failed load calls both failure methods (old int form and
 * LoadAdError form), as SDK 19.x did. */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** Old form of the failure callback (error code only). */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError error) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    void failed(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
        onAdFailedToLoad(error);
    }
}
