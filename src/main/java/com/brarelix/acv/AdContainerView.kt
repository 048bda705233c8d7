/*
 * Lets a screen put one banner into this FrameLayout. loadAdView builds a fresh AdView and wires
 * its listener to the optional callbacks. It then drops any previous banner through destroyAd,
 * adds the new one and loads it. adSize turns the current banner's size into pixels for callers
 * that lay out around it.
 */
package com.brarelix.acv

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/** Holds one banner AdView: loads it into itself and tells its caller when it has loaded. */
class AdContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var adView: AdView? = null

    fun loadAdView(
        adId: String,
        onFailedToLoad: (() -> Unit)? = null,
        onAdFailedToLoad: (() -> Unit)? = null,
        clickListener: (() -> Unit)? = null,
        onAdLoaded: (() -> Unit)? = null,
    ) {
        val banner = AdView(context)
        banner.setAdSize(AdSize.BANNER)
        banner.adUnitId = adId
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                onAdLoaded?.invoke()
            }

            override fun onAdClicked() {
                clickListener?.invoke()
            }

            // Both failure callbacks fire on the same failure, onFailedToLoad first; either may be
            // null.
            override fun onAdFailedToLoad(error: LoadAdError) {
                onFailedToLoad?.invoke()
                onAdFailedToLoad?.invoke()
            }
        }
        // Runs before the new banner is added, so the container never holds two AdViews.
        destroyAd()
        adView = banner
        addView(banner)
        banner.loadAd(AdRequest.Builder().build())
    }

    /** Whether the container shows. */
    fun isVisible() = visibility == VISIBLE

    fun destroyAd() {
        // With no banner set, this only clears the field, so repeated calls do nothing more.
        adView?.let {
            it.destroy()
            removeView(it)
        }
        adView = null
    }

    /** The banner's size in pixels, once a banner is set. */
    val adSize: unnamed.AdSize?
        get() = adView?.adSize?.let { unnamed.AdSize(it.getWidthInPixels(context), it.getHeightInPixels(context)) }
}
