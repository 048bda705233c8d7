/* Stand-in for the Google Mobile Ads SDK (not served here): OnUserEarnedRewardListener. The
 * stand-in calls it only when a test set MobileAds.grantNextReward. */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(@NonNull RewardItem rewardItem);
}
