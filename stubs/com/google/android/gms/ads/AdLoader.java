/* Stand-in for the Google Mobile Ads SDK (not served here): AdLoader for (old) unified native
 * ads. loadAd hands a placeholder UnifiedNativeAd to the native listener and calls the
 * AdListener's onAdLoaded later on the main thread (or its failure methods when a test set
 * MobileAds.failNextLoadWith). */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        final LoadAdError error = MobileAds.takeNextLoadError();
        MobileAds.postToMain(() -> {
            if (error != null) {
                if (adListener != null) adListener.failed(error);
                return;
            }
            // In this stub each load makes a new UnifiedNativeAd with fixed content; the SDK
            // fetches the ad for the given ad unit.
            if (nativeListener != null) nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public static final class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
