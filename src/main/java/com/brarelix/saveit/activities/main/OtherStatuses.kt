/*
 * Shows saved statuses from one of two alternate sources, chosen by the "type" extra ("business"
 * or "ps"), split into an image tab and a video tab. onCreate reads and stores the extra, checks
 * the matching purchase unless the launch was rewarded, and picks a directory plus two notice
 * preference keys. prepareFragments turns those values into two LegacyStatusFragment instances,
 * which the ViewPager adapter and tab icons are then built around. Page changes close open action
 * modes and log a tab event, and lifecycle callbacks forward pause, resume and destroy to the
 * banner ad and the billing processor.
 */
package com.brarelix.saveit.activities.main

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.TabPagerAdapter
import com.brarelix.saveit.fragments.LegacyStatusFragment
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.extensions.checkTint
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.ui.ads.AdContainerView

class OtherStatuses : BaseActivity() {

    /**
     * Queried only with isPurchased for "business_statuses" and "parallel_space"; released in
     * onDestroy.
     */
    private lateinit var mbp: BillingProcessor
    /**
     * Taken from the "type" extra; it selects a branch in onCreate and prefixes logged tab events,
     * e.g. "business_image".
     */
    private var type: String? = null

    /**
     * Created in setupBusinessViewPager; onResume reaches both fragments through it.
     */
    private var adapter: TabPagerAdapter? = null

    /**
     * image holds ADAPTER_TYPE 0 and sits on page 0, and video holds ADAPTER_TYPE 1 on page 1;
     * both are built before the adapter is created.
     */
    private lateinit var image: LegacyStatusFragment
    private lateinit var video: LegacyStatusFragment

    /**
     * path and the two preference keys below are only set inside the "business" and "ps" branches
     * of onCreate.
     */
    private var path: String? = null
    private var imageSharedPref: String? = null
    private var videoSharedPref: String? = null

    override fun onStart() {
        super.onStart()
        // just to hide the notification on opening
        try {
            // cancelAll clears every notification this app has posted; any exception is swallowed
            // so opening the screen is never interrupted.
            NotificationManagerCompat.from(this).cancelAll()
        } catch (ignored: Exception) {
        }

    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_others)

        val methods = HelperMethods(this)

        mbp = BillingProcessor(this, null, null)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        (findViewById<Toolbar>(R.id.toolbar).getChildAt(0) as TextView).setTypeface(Typeface.SERIF, Typeface.BOLD)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).checkTint()
        // The tab strip copies the toolbar's solidColor after checkTint so both bars share one
        // background.
        findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(findViewById<Toolbar>(R.id.toolbar).solidColor)

        // Must run before the when below because it fills type; without extras it finishes the
        // activity and type stays null.
        handleNulledIntent(intent)

        if (type != null) {
            when (type) {
                "business" -> {
                    supportActionBar!!.title = "Business Statuses"
                    // A rewarded launch skips the purchase check; otherwise an unpurchased user
                    // sees a toast and the activity finishes with a slide-out animation.
                    if (!intent.getBooleanExtra("isRewarded", false)) {
                        if (!mbp.isPurchased("business_statuses")) {
                            Toast.makeText(
                                this,
                                "Please 'Unlock' Business Statuses by Purchasing!",
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                            overridePendingTransition(
                                android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right
                            )
                        }
                    }
                    // Only warns with a snackbar; the screen still loads.
                    if (!methods.isBusinessInstalled())
                        makeSnackbar("Business App not Installed!")

                    // Show the Ad only when Rewarded
                    if (intent.getBooleanExtra("isRewarded", false))
                        findViewById<AdContainerView>(R.id.adHolder).insertAdView()

                    // These three values feed prepareFragments; the "ps" branch sets the same trio
                    // with its own prefix.
                    path = Constants.business_Path
                    imageSharedPref = "business_show_notice_image"
                    videoSharedPref = "business_show_notice_video"
                }

                "ps" -> {
                    supportActionBar!!.title = "Parallel Space Statuses"
                    if (!intent.getBooleanExtra("isRewarded", false)) {
                        if (!mbp.isPurchased("parallel_space")) {
                            Toast.makeText(
                                this,
                                "Please 'Unlock' Parallel Space Statuses by Purchasing!",
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                            overridePendingTransition(
                                android.R.anim.slide_in_left,
                                android.R.anim.slide_out_right
                            )
                        }
                    }

                    // Show the Ad only if the user is not unlocked
                    if (!mbp.isPurchased("parallel_space")) findViewById<AdContainerView>(R.id.adHolder).insertAdView()

                    path = Constants.ps_Path
                    imageSharedPref = "ps_show_notice_image"
                    videoSharedPref = "ps_show_notice_video"
                }
            }
        }
        // The !! operators require one of the branches above to have run, since these values are
        // set nowhere else.
        prepareFragments(path!!, imageSharedPref!!, videoSharedPref!!)
        setupBusinessViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        setTabIcons()

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Any scroll ends the contextual action mode in either fragment, so a selection
                // made on one tab does not stay active while the other is shown.
                if (image.actionMode != null) (image.actionMode!!.finish())
                if (video.actionMode != null) (video.actionMode!!.finish())
            }

            override fun onPageSelected(page: Int) {
                // Page indices follow the order fragments were added to the adapter: for type
                // "ps", page 1 logs "ps_video".
                when (page) {
                    0 -> HelperMethods.logTabsFirebaseEvent(this@OtherStatuses, "${type}_image")
                    1 -> HelperMethods.logTabsFirebaseEvent(this@OtherStatuses, "${type}_video")
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Logs the image tab for the initial page, which is shown without a page change.
        HelperMethods.logTabsFirebaseEvent(this, "${type}_image")
    }

    /**
     * Both fragments get the same DIRECTORY and STATUS_CONSTANT; they differ only in their notice
     * preference key and ADAPTER_TYPE (0 images, 1 videos).
     */
    private fun prepareFragments(path: String, imageSharedPrefs: String, videoSharedPrefs: String) {
        val imageBundle = Bundle()

        image = LegacyStatusFragment()
        imageBundle.putString("SHARED_PREFERENCE_KEY", imageSharedPrefs)
        imageBundle.putString("DIRECTORY", path)
        imageBundle.putString("STATUS_CONSTANT", type)
        imageBundle.putInt("ADAPTER_TYPE", 0)
        image.arguments = imageBundle

        val videoBundle = Bundle()
        video = LegacyStatusFragment()
        videoBundle.putString("SHARED_PREFERENCE_KEY", videoSharedPrefs)
        videoBundle.putString("DIRECTORY", path)
        videoBundle.putString("STATUS_CONSTANT", type)
        videoBundle.putInt("ADAPTER_TYPE", 1)
        video.arguments = videoBundle
    }

    /**
     * Fragments are added in page order, and their titles become the tab labels once
     * setupWithViewPager attaches the pager.
     */
    private fun setupBusinessViewPager(viewPager: ViewPager) {
        adapter = TabPagerAdapter(supportFragmentManager)
        adapter!!.addFragment(image, "Images")
        adapter!!.addFragment(video, "Videos")
        viewPager.adapter = adapter
    }

    /**
     * Runs after setupWithViewPager, because tabs 0 and 1 exist only once the adapter is attached.
     * Tab 0 starts in the accent color as the selected tab and tab 1 in the plain icon color; the
     * listener swaps these colors as the selection moves.
     */
    private fun setTabIcons() {
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setIcon(R.drawable.image_tab)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setIcon(R.drawable.video_tab)

        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.icon!!.setColorFilter(getAccentColor(this), PorterDuff.Mode.SRC_IN)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.icon!!.setColorFilter(getTabIconColor(this), PorterDuff.Mode.SRC_IN)

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Set icon for unselected tab
                tab?.icon!!.setColorFilter(getTabIconColor(this@OtherStatuses), PorterDuff.Mode.SRC_IN)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // set icon for selected tab
                tab?.icon!!.setColorFilter(getAccentColor(this@OtherStatuses), PorterDuff.Mode.SRC_IN)
            }
        })
    }

    /**
     * When the banner is visible the snackbar is anchored to it so the banner is not covered; the
     * dark theme uses the tab icon color on an accent background.
     */
    private fun makeSnackbar(msg: String) {
        val snackbar =
            Snackbar.make(findViewById<View>(R.id.coordinator), msg, Snackbar.LENGTH_SHORT)
        adView?.let { if (it.visibility == View.VISIBLE) snackbar.anchorView = it }

        if (isThemeDark(this)) {
            snackbar.setTextColor(getTabIconColor(this))
            snackbar.setBackgroundTint(getAccentColor(this))
        }
        snackbar.show()
    }

    /**
     * With an intent and extras, the "type" extra (possibly null) is saved under key "type" in the
     * private "status_type" preferences; apply writes it asynchronously.
     */
    private fun handleNulledIntent(data: Intent?) {
        if (data == null || data.extras == null)
            finish()
        else {
            type = data.extras!!.getString("type")
            val status_type = getSharedPreferences(
                "status_type",
                MODE_PRIVATE
            )
            val editor = status_type.edit()
            editor.putString("type", type)
            editor.apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the banner, then calls onResume directly on both fragments through the adapter;
        // any exception from these calls is ignored.
        adView?.resume()
        try {
            adapter!!.getItem(0)!!.onResume()
            adapter!!.getItem(1)!!.onResume()
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing processor created in onCreate and destroys the banner.
        mbp.release()
        adView?.destroy()
    }

    /**
     * Read fresh from the ad container on every access and may be null, so each caller uses a safe
     * call.
     */
    val adView: AdView? get() = findViewById<AdContainerView>(R.id.adHolder).newAdView

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Just to disable the overflow menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item is reported as handled; Up finishes with the same slide-out animation as the
        // back press.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                true
            }

            else -> true
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }
}
