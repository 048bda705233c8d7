/* Stand-in for the Google Mobile Ads SDK (not served here): the current InterstitialAd. load()
 * delivers a placeholder ad to the callback later on the main thread (or fails when a test set
 * MobileAds.failNextLoadWith); show() reports shown and then dismissed at once. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull InterstitialAdLoadCallback callback) {
        MobileAds.deliver(new InterstitialAd(), callback);
    }

    public void show(@NonNull Activity activity) {
        // Dismissed before show returns in this stub; the SDK waits for the user to close the ad.
        present(null);
    }
}
