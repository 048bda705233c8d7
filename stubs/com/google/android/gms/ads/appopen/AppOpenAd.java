/* Stand-in for the Google Mobile Ads SDK (not served here): AppOpenAd. load() delivers a
 * placeholder ad to the callback later on the main thread (or fails when a test set
 * MobileAds.failNextLoadWith); show() reports shown and then dismissed at once. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;

public final class AppOpenAd extends FullScreenAd {
    private AppOpenAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull AppOpenAdLoadCallback callback) {
        MobileAds.deliver(new AppOpenAd(), callback);
    }

    public void show(@NonNull Activity activity) {
        // Shown and dismissed before show returns in this stub; the SDK reports the dismissal only
        // when the user closes the ad.
        present(null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
