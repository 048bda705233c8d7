/*
 * Shows a swipeable pager of images handed over by the launching intent, opened at the tapped
 * position, with a floating action menu to save, set as wallpaper, repost or share the image on
 * screen. The list comes from the "statusItems" extra, or from the companion's fallbackStatusItems
 * when that extra is absent, and the activity finishes at once if neither is set. For "normal" and
 * "business" types an ad banner is loaded whose click raises a snackbar, and the snackbar lifts
 * the menu out of its way and lowers it again on dismissal. Closing the screen reports the image
 * viewer as closed.
 */
package com.brarelix.saveit.ui.activities.viewers

import adapters.ImagePagerAdapter
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.snackbar.Snackbar
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.documents.UriHolder
import com.brarelix.saveit.utils.extensions.dpToPx
import com.brarelix.saveit.utils.ui.HackyViewPager
import helpers.onViewerClosed
import java.io.Serializable
import types.ViewerType
import unnamed.styleSnackbar

class ImageViewerActivity : BaseActivity() {

    // The ImageAdapter for setting Items to Pager
    private lateinit var imagePagerAdapter: ImagePagerAdapter

    init {
        lifecycleScope.launchWhenCreated { }
    }

    // Returns the UriHolder at the pager's current position, or null when the pager is empty.
    fun getCurrentItem(): UriHolder? {
        // Only valid once onCreate has assigned imagePagerAdapter, since reading an unassigned
        // lateinit property throws; an empty adapter yields null rather than indexing.
        if (imagePagerAdapter.count > 0) {
            // The pager's currentItem indexes the adapter's data directly, so position 2 in the
            // pager returns data[2].
            return imagePagerAdapter
                .data[findViewById<HackyViewPager>(R.id.pager)!!.currentItem]
        }

        return null
    }

    // Slides the screen out when going back
    override fun onBackPressedCompat() {
        super.onBackPressedCompat()
        overridePendingTransition(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    companion object {
        /**
         * Consulted by onCreate only when the intent has no "statusItems" extra; living in the
         * companion, it outlives any single activity instance.
         */
        var fallbackStatusItems: Serializable? = null

        /**
         * Takes the activity explicitly because it lives in the companion and has no receiver of
         * its own.
         */
        fun showSnackbar(activity: ImageViewerActivity, message: String) {
            // The dismiss callback returns the menu to its resting translation (0) after the 50dp
            // lift, so a second snackbar shown while one is up never leaves it raised.
            val startTranslation = 0f
            activity.findViewById<FloatingActionMenu>(R.id.floatingMenu).animate()
                .translationY(startTranslation - dpToPx(50, activity))
            Snackbar.make(
                activity.findViewById(R.id.coordinator),
                message,
                Snackbar.LENGTH_SHORT
            ).apply {
                // The snackbar is anchored above the ad banner only while the banner is visible,
                // so it sits over the banner instead of covering it.
                if(activity.findViewById<AdContainerView>(R.id.adContainerView).isVisible()) {
                    activity.findViewById<AdContainerView>(R.id.adContainerView)?.let { anchorView = it }
                }
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        activity.findViewById<FloatingActionMenu>(R.id.floatingMenu).animate()
                            .translationY(startTranslation)
                    }
                })
                // Styling is applied before show() so the snackbar never appears unstyled.
                styleSnackbar(this)
                show()
            }
        }
    }

    // Called when the Screen is Created
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        /*
         * (1) The Position on which the Image was Tapped
         * (2) The StatusItems which are to be set in the Pager
         */
        val position = intent.extras?.getInt("position") ?: 0
        // API 33 and later use the typed getSerializableExtra, older versions the deprecated
        // untyped one; a missing extra falls through to fallbackStatusItems, and if that is null
        // too the activity finishes and returns before any adapter or view setup.
        val statusItems = if (SDK_INT >= TIRAMISU) {
            intent.getSerializableExtra("statusItems", Serializable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("statusItems")
        } ?: fallbackStatusItems ?: run {
            finish()
            return
        }

        // A Serializable that is not a List throws here, while the element type is not checked
        // until items are read.
        imagePagerAdapter = ImagePagerAdapter(statusItems as List<UriHolder>)

        // A missing "type" becomes "normal"; any value other than "normal" or "business" loads no
        // ad.
        val type = intent.extras?.getString("type", "normal") ?: "normal"
        if (type == "business") {
            findViewById<AdContainerView>(R.id.adContainerView).loadAdView(
                getString(R.string.media_banner),
                clickListener = {
                    showSnackbar(
                        this,
                        getString(R.string.please_guys)
                    )
                }
            )
        } else {
            if (type == "normal") {
                findViewById<AdContainerView>(R.id.adContainerView).loadAdView(
                    getString(R.string.media_banner),
                    clickListener = {
                        showSnackbar(
                            this,
                            "I used to work here, now you bast@rds won't even give me money to load ads :("
                        )
                    }
                )
            }
        }


        // The adapter is attached before setCurrentItem so the tapped position refers to this
        // adapter's items.
        findViewById<HackyViewPager>(R.id.pager).apply {
            adapter = imagePagerAdapter
            setCurrentItem(position)
        }

        // Click Listeners for the Views
        findViewById<FloatingActionButton>(R.id.save).setOnClickListener { saveImage() }
        findViewById<FloatingActionButton>(R.id.wall).setOnClickListener { setAsWallpaper() }
        findViewById<FloatingActionButton>(R.id.repost).setOnClickListener { repostImage() }
        findViewById<FloatingActionButton>(R.id.share).setOnClickListener { shareImage() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy so the viewer is reported closed on every exit path,
        // including the early finish in onCreate.
        onViewerClosed(ViewerType.IMAGE)
    }
}
