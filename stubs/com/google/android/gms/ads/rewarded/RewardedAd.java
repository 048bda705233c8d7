/* Stand-in for the Google Mobile Ads SDK (not served here): RewardedAd. load() delivers a
 * placeholder ad to the callback later on the main thread (or fails when a test set
 * MobileAds.failNextLoadWith); show() reports shown and then dismissed at once and never grants
 * the reward, unless a test set MobileAds.grantNextReward. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull RewardedAdLoadCallback callback) {
        final LoadAdError error = MobileAds.takeNextLoadError();
        MobileAds.postToMain(() -> {
            if (error == null) callback.onAdLoaded(new RewardedAd());
            else callback.onAdFailedToLoad(error);
        });
    }

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(@NonNull Activity activity, @NonNull OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (MobileAds.takeRewardGrant()) {
            listener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @NonNull
                @Override
                public String getType() {
                    return "reward";
                }
            });
        }
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
