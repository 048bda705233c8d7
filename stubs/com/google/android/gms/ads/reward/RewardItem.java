/* Stand-in for the Google Mobile Ads SDK (not served here): the old reward.RewardItem. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
