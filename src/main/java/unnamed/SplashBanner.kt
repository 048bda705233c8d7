/*
 * Keeps the state of the full-screen splash banner window: the preloaded banner and the open
 * window, both held weakly so this object keeps neither alive, plus a disable flag.
 * AdLayoutListener fires a one-time callback at first layout, and LayoutCallback marks the
 * window's ad as shown. BackCallback keeps Back from closing the window.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.utils.singletons.ads.`SplashBannerAd$SplashBannerActivity`
import java.lang.ref.WeakReference

// The splash banner: the preloaded banner and its window (SplashBannerAd$SplashBannerActivity).

object SplashBannerAd {
    /** The preloaded banner the window shows. */
    @JvmField
    var currentView = WeakReference<AdContainerView>(null)

    /** The open banner window. */
    @JvmField
    var activityRef = WeakReference<Activity>(null)

    @JvmField
    var isDisabled = false
}

/** A banner size in pixels. */
class AdSize(@JvmField val width: Int, @JvmField val height: Int)

/** Runs [callback] once, at the view's first layout, when [enabled]. */
class AdLayoutListener(
    private val view: View,
    private val enabled: Boolean,
    private val callback: () -> Unit,
    private val target: View
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener is removed before the callback runs, so the callback runs at most once even
        // if it triggers another layout. It is removed even when enabled is false.
        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (enabled) callback()
    }
}

/** 7: the banner window has laid out its banner: the ad is shown. */
class LayoutCallback(
    private val view: AdContainerView,
    private val variant: Int,
    private val activity: `SplashBannerAd$SplashBannerActivity`
) : () -> Unit {
    override fun invoke() {
        activity.adShown = true
    }
}

/** Takes Back and does nothing with it. */
class BackCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
    /**
     * While enabled, it consumes Back, so Back can't close the window.
     */
    override fun handleOnBackPressed() {}
}
