/* Stand-in for the Google Mobile Ads SDK (not served here): RewardedAd. load() delivers a
 * placeholder ad to the callback later on the main thread (or fails when a test set
 * MobileAds.failNextLoadWith); show() reports shown and then dismissed at once and never grants
 * the reward, unless a test set MobileAds.grantNextReward. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
    private RewardedAd() {
    }

    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest request,
                            @NonNull RewardedAdLoadCallback callback) {
        MobileAds.deliver(new RewardedAd(), callback);
    }

    public void show(@NonNull Activity activity, @NonNull OnUserEarnedRewardListener listener) {
        present(() -> {
            if (MobileAds.takeRewardGrant()) listener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    // This stub always grants amount 1 of type "reward", while the Mobile Ads SDK
                    // takes both from the reward settings of the ad unit.
                    return 1;
                }

                @NonNull
                @Override
                public String getType() {
                    return "reward";
                }
            });
        });
    }
}
