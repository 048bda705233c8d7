/* Stand-in for the Google Mobile Ads SDK (not served here): the old (SDK 19) InterstitialAd.
 * loadAd delivers a placeholder ad later on the main thread (onAdLoaded, or the failure methods
 * when a test set MobileAds.failNextLoadWith); show() closes it at once (onAdClosed). */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final LoadAdError error = MobileAds.takeNextLoadError();
        loading = true;
        MobileAds.postToMain(() -> {
            loading = false;
            loaded = error == null;
            AdListener listener = adListener;
            if (listener == null) return;
            if (error == null) listener.onAdLoaded();
            else listener.failed(error);
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        // In this stub only onAdClosed runs, and at once; the SDK calls onAdOpened when the ad
        // appears and onAdClosed only when the user leaves it.
        if (adListener != null) adListener.onAdClosed();
    }
}
