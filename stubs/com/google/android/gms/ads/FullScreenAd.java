/* Stand-in for the Google Mobile Ads SDK (not served here): the part the app-open, interstitial
 * and rewarded ads share, their content callback. Showing reports shown, then dismissed at once. */
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    @Nullable
    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shown, then whatever happens while it is on screen, then dismissed. */
    protected void present(@Nullable Runnable whileShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) callback.onAdShowedFullScreenContent();
        if (whileShown != null) whileShown.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
