/* Stand-in for the Google Mobile Ads SDK (not served here): the old RewardedVideoAd (from
 * MobileAds.getRewardedVideoAdInstance). loadAd reports a loaded placeholder later on the main
 * thread (or a failure when a test set MobileAds.failNextLoadWith); show() opens, starts and
 * closes it at once without a reward, unless a test set MobileAds.grantNextReward. */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public final class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** Made by MobileAds.getRewardedVideoAdInstance. */
    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final LoadAdError error = MobileAds.takeNextLoadError();
        MobileAds.postToMain(() -> {
            loaded = error == null;
            if (listener == null) return;
            if (error == null) listener.onRewardedVideoAdLoaded();
            else listener.onRewardedVideoAdFailedToLoad(error.getCode());
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        RewardedVideoAdListener l = listener;
        if (l == null) return;
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        if (MobileAds.takeRewardGrant()) {
            l.onRewardedVideoCompleted();
            // Type "reward" and amount 1 are fixed in this stub; the SDK reports the reward that
            // is set for the ad unit.
            l.onRewarded(new RewardItem() {
                @Override
                public String getType() {
                    return "reward";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
        }
        l.onRewardedVideoAdClosed();
    }
}
