/* Stand-in for the Google Mobile Ads SDK (not served here): AdLoadCallback, the base of the
 * app-open / interstitial / rewarded load callbacks. */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(@NonNull AdT ad) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError error) {
    }
}
