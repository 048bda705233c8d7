/* Stand-in for the Google Mobile Ads SDK (not served here): FullScreenContentCallback. A shown
 * stand-in ad calls onAdShowedFullScreenContent and then onAdDismissedFullScreenContent at once. */
package com.google.android.gms.ads;

/**
 * Has only these two callbacks in this stub; the SDK's class also has
 * onAdFailedToShowFullScreenContent, onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
