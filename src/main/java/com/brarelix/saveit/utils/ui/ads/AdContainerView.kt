/*
 * Each insertAdView replaces whatever the holder showed with a fresh AdView and resets the loaded
 * flag, so isAdVisible only reflects the latest banner. The listener is read when a load ends, not
 * when it starts, so a listener added after insertAdView still hears the result. The exit-dialog
 * mark is independent of the banner and survives every insert.
 */
package com.brarelix.saveit.utils.ui.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.brarelix.saveit.utils.extensions.fireAnAd
import com.brarelix.saveit.utils.extensions.getBannerAdSize
import com.brarelix.saveit.utils.extensions.getBannerId
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Holds one banner: insertAdView puts a new AdView in it (by default the screen's banner unit at
 * the saved device width) and loads it; an added AdsListener hears whether it loaded.
 */
class AdContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var newAdView: AdView? = null
        private set
    /**
     * Set only by a successful load of the current banner; a failed load leaves it false.
     */
    private var isLoaded = false
    private var listener: AdsListener? = null

    /** Marks the holder as the exit dialog's (back-press) banner. */
    var isBackAd = false
        private set

    fun setBackAd(isBackAd: Boolean) {
        this.isBackAd = isBackAd
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun addListener(listener: AdsListener) {
        this.listener = listener
    }

    fun insertAdView(adUnitKey: String = context.getBannerId(), adSize: AdSize = context.getBannerAdSize()) {
        removeAllViews()
        // Reset before the new load starts, so a banner that loaded earlier does not count for
        // this one.
        isLoaded = false
        val adView = AdView(context)
        adView.adUnitId = adUnitKey
        adView.adSize = adSize
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoaded = true
                listener?.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                listener?.onAdLoadFailed()
            }
        }
        addView(adView)
        newAdView = adView
        adView.fireAnAd()
    }

    /** True once the inserted banner has loaded and the holder is shown. */
    fun isAdVisible() = isLoaded && newAdView?.parent == this && isShown
}
