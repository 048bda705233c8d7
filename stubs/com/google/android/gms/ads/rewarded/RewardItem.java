/* Stand-in for the Google Mobile Ads SDK (not served here): rewarded.RewardItem. */
package com.google.android.gms.ads.rewarded;

import androidx.annotation.NonNull;

public interface RewardItem {
    int getAmount();

    @NonNull
    String getType();
}
