/*
 * Declares one callback, onInterstitialClosed, run after an interstitial closes.
 */
package com.brarelix.saveit.utils.callback;

public interface InterstitialCallback {
    void onInterstitialClosed();
}
