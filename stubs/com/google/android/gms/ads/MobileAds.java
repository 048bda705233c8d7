/* Stand-in for the Google Mobile Ads SDK (not served here): MobileAds. Ads load as local
 * placeholders; nothing goes to the network. Only a test may make a load fail or grant a reward,
 * through the two static hooks below (app code never sets them). */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    /** Test hook: the next ad load of any kind fails with this error (then it is cleared). */
    public static LoadAdError failNextLoadWith;

    /** Test hook: the next rewarded ad shown grants its reward (then it is cleared). */
    public static boolean grantNextReward;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Does nothing in this stub; the SDK starts its initialization in the background.
     */
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object on every call in this stub; the SDK hands back one shared instance.
        return new RewardedVideoAd();
    }

    /** Stand-in plumbing: the error the pending load must fail with, or null; clears the hook. */
    public static synchronized LoadAdError takeNextLoadError() {
        LoadAdError error = failNextLoadWith;
        failNextLoadWith = null;
        return error;
    }

    /** Stand-in plumbing: whether the ad being shown grants its reward; clears the hook. */
    public static synchronized boolean takeRewardGrant() {
        boolean grant = grantNextReward;
        grantNextReward = false;
        return grant;
    }

    /** Stand-in plumbing: hands the placeholder ad, or the test-set failure, to the load callback. */
    public static <AdT> void deliver(AdT ad, AdLoadCallback<AdT> callback) {
        final LoadAdError error = takeNextLoadError();
        postToMain(() -> {
            if (error == null) callback.onAdLoaded(ad);
            else callback.onAdFailedToLoad(error);
        });
    }

    /** Stand-in plumbing: ad callbacks arrive later on the main thread, as from the real SDK. */
    public static void postToMain(Runnable runnable) {
        MAIN.post(runnable);
    }
}
