/*
 * A process-wide singleton that holds at most one loaded interstitial. onAppForegrounded fills the
 * slot and showAd empties it.
 */
package handlers

import android.app.Activity
import android.app.Application
import com.brarelix.saveit.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** The shorts player's interstitial: loaded when the player comes to the front, shown at the fling index. */
class ShortsLifecycleHandler {
    private var ad: InterstitialAd? = null

    fun onAppForegrounded(app: Application) {
        // Skipped while an ad is held, so foregrounding again keeps that ad; a failed load leaves
        // the slot empty for the next try.
        if (ad == null) InterstitialAd.load(app, app.getString(R.string.shorts_interstitial), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(loaded: InterstitialAd) {
                    ad = loaded
                }
            })
    }

    /** Shows the loaded interstitial once; without one nothing happens. */
    fun showAd(activity: Activity) {
        val shown = ad ?: return
        // Cleared before show, so the same ad is never shown twice.
        ad = null
        shown.show(activity)
    }

    companion object {
        val instance = ShortsLifecycleHandler()
    }
}
