/*
 * Holds two callbacks for the shorts screen: ShortsDetailActions, a plain function chosen by its
 * variant, and ShortsPageCallback, which is registered on the pager. Both look up views by id on
 * the activity each time they run instead of holding them.
 */
package shortsdetail

import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import adapters.ShortsPagerAdapter
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.shorts.ShortsDetailActivity
import handlers.ShortsLifecycleHandler

/** The shorts player's actions; the variant picks the body. */
class ShortsDetailActions(private val activity: ShortsDetailActivity, private val variant: Int) : () -> Unit {
    override fun invoke() {
        // Variants other than 1 do nothing.
        when (variant) {
            // The banner failed to load: its space is given back to the videos.
            1 -> activity.findViewById<AdContainerView>(R.id.adContainerView).isVisible = false
        }
    }
}

/**
 * Follows the swipes: plays the page on screen, appends the next page of the feed on reaching the
 * last one, downloads ahead, and shows the interstitial on every [flingAdIndex]-th page.
 */
class ShortsPageCallback(private val activity: ShortsDetailActivity, private val flingAdIndex: Int) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val adapter = activity.findViewById<ViewPager2>(R.id.shortsPager).adapter as ShortsPagerAdapter
        adapter.resumePlayback(position)
        if (position == adapter.itemCount - 1) activity.showNextShort()
        activity.downloadCurrentShort()
        // For example, with flingAdIndex 5 the ad is tried on pages 5, 10 and 15, never on page 0,
        // and a value of 0 or less turns it off. showAd does nothing when no ad has loaded.
        if (flingAdIndex > 0 && position > 0 && position % flingAdIndex == 0) ShortsLifecycleHandler.instance.showAd(activity)
    }
}
