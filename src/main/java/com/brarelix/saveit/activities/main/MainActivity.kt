/*
 * MainActivity is the app's main screen. It shows a tabbed pager of image statuses, video
 * statuses, a social downloader and an optional Games page, with a navigation drawer and an
 * options menu. It also ties in in-app purchases and several kinds of ads. onCreate builds
 * everything in a fixed order: fragments before the pager, the pager before the tabs, the tabs
 * before their icons, and the BillingProcessor before the ad setup that asks whether "rads" was
 * bought. The products "rads", "business_statuses" and "parallel_space" either remove ads or open
 * OtherStatuses with a "type" extra. A rewarded ad can open the same screen instead of a purchase.
 * Remote config can later add or remove the Games page, after which the tab icons are applied
 * again. Back presses step the pager back one page, then fall through to an interstitial or the
 * native exit dialog.
 */
package com.brarelix.saveit.activities.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.TabPagerAdapter
import com.brarelix.saveit.fragments.LegacyStatusFragment
import com.brarelix.saveit.fragments.SocialFragment
import com.brarelix.saveit.services.NotificationService
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.extensions.checkTint
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getAdRequest
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.helpers.ParallelSpaceUtils
import com.brarelix.saveit.utils.remote_config.RemoteConfig
import com.brarelix.saveit.utils.tabs.CustomTabsHelper
import com.brarelix.saveit.utils.ui.CircularProgressBar
import com.brarelix.saveit.utils.ui.NativeAdAlertDialog
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import com.brarelix.saveit.utils.update_helper.UpdateHelper

/**
 * Hosts the pager, drawer, billing and ad wiring; most members are reached only through callbacks
 * registered in onCreate.
 */
class MainActivity : BaseActivity() {

    /**
     * Read once in setupViewPager through isGamezopTabEnabled, and again through the listener
     * added in onCreate once a fetch completes.
     */
    private lateinit var remoteConfig: RemoteConfig

    /**
     * Kept as fields so the page-change listener can end their action modes while the user swipes.
     */
    private lateinit var image: LegacyStatusFragment
    private lateinit var video: LegacyStatusFragment
    private lateinit var adapter: TabPagerAdapter

    /**
     * Created only when "rads" has not been bought, and set back to null when that purchase
     * succeeds; loadInterstitial and onBackPressed do nothing with it while it is null.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Shown after the user comes back from the Games page; it follows the same null rule as
     * mInterstitialAd.
     */
    private var gamezopInterstitial: InterstitialAd? = null

    companion object {
        /**
         * Held in the companion, so one value is shared by every MainActivity instance; it is set
         * to true only when the exit interstitial closes and the native dialog could not be shown.
         */
        private var isDrawerOpen: Boolean = false
        /**
         * Set when a rewarded video finishes and read when that video closes, to decide whether
         * the reward screen opens; being in the companion, it outlives a single activity instance.
         */
        internal var isAdCompletelyShown: Boolean = false
    }

    private lateinit var helperMethods: HelperMethods
    /**
     * Built by igniteExitNative in onCreate; onBackPressed, the purchase handler and loadNativeAd
     * dereference it with !!, so it must exist before any of them runs.
     */
    private var nativeAdAlertDialog: NativeAdAlertDialog? = null

    /**
     * Starts an update flow in onCreate when one is available and continues it in onResume.
     */
    private lateinit var updateHelper: UpdateHelper

    /**
     * Stored when the options menu is created.
     */
    private var parentMenu: Menu? = null


    //GAMEZOP -
    internal var isGamezopTabOpened: Boolean = false
    /**
     * Read and reset in onResume; a value of 0 means no click time was recorded, so no engagement
     * time is logged.
     */
    internal var timeWhenGamesTabClicked: Long = 0

    /**
     * Looks the banner up on every access and may give null, so every caller goes through a safe
     * call.
     */
    val adView: AdView?
        get() = findViewById<AdContainerView>(R.id.adHolder).newAdView

    /**
     * Runs every time the activity becomes visible, so the app's notifications are cleared
     * whenever the user opens or returns to this screen; any exception is ignored.
     */
    override fun onStart() {
        super.onStart()
        try {
            NotificationManagerCompat.from(this).cancelAll()
        } catch (ignore: Exception) {
        }
    }



    /**
     * Nullable only until onCreate assigns it; every later use asserts it with !!, so no use may
     * come before that point.
     */
    private var mBillingProcessor: BillingProcessor? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because every findViewById below depends on it.
        setContentView(R.layout.activity_main_legacy)

        remoteConfig = RemoteConfig(this)
        helperMethods = HelperMethods(this)
        updateHelper = UpdateHelper(this)

        // Checked before the rest of the screen is built, so an available update starts its flow
        // straight away.
        if (updateHelper.isUpdateAvailable()) updateHelper.startUpdateFlow()

        //Translucent status-bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // For Starting the Service
        val isNotificationEnabled =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", false)
        // Both preferences default to false, so the service starts only after the user turns one
        // of them on.
        val isAutoSaveEnabled =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", false)

        // This reads as "not running and (notify or auto_save)". For example, notify false,
        // auto_save true and no service running starts the service; with both false nothing
        // starts.
        if (!helperMethods.isMyServiceRunning() && isNotificationEnabled
            || !helperMethods.isMyServiceRunning() && isAutoSaveEnabled) {
            val serviceIntent = Intent(this, NotificationService::class.java)
            ContextCompat.startForegroundService(this, serviceIntent)
        }


        // The support action bar must be set before the cast below, because that call puts the
        // title view into the toolbar.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        (findViewById<Toolbar>(R.id.toolbar).getChildAt(0) as TextView).setTypeface(Typeface.SERIF, Typeface.BOLD)
        // The cast assumes the title TextView is the toolbar's first child; any other first child
        // would throw a ClassCastException.
        findViewById<Toolbar>(R.id.toolbar).checkTint()

        // Initialising fragments
        prepareFragments()

        //Initialising ViewPager with separate Method - [The ViewPager]
        setupViewPager(findViewById<ViewPager>(R.id.viewPager))

        //TabLayout
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // Must follow setupWithViewPager, because the tabs exist only after that call; the call
        // also depends on the pager holding at least three pages.
        setTabIcons()

        //Set correct Icon according to system status
        (findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById(R.id.app_logo) as ImageView)
            .setImageResource(getAppropriateIcon())


        //Setting version number
        val version: TextView = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById(R.id.version)
        // If the package cannot be found, the version view keeps its text from the layout.
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionN = String.format("Version: %s", pInfo.versionName)
            version.text = versionN
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        helperMethods.checkIfNewVersion()


        // BillingProcessor
        mBillingProcessor = BillingProcessor(this, null, object : BillingProcessor.IBillingHandler {
            // Shows a non-cancelable "verifying" dialog for 1500 ms, then dismisses it and acts on
            // the bought product id; unknown ids only close the dialog.
            override fun onProductPurchased(productId: String, transactionDetails: TransactionDetails?) {

                //Dialogue - 'Verifying your purchase...' for 1.5 second
                val customView: View = View.inflate(this@MainActivity, R.layout.dialog_verify_purchase, null)
                customView.findViewById<CircularProgressBar>(R.id.progress_bar)
                    .setProgressBarColor(getPrimaryColor(this@MainActivity))
                val progressDialog = MaterialAlertDialogBuilder(this@MainActivity)
                    .setCancelable(false)
                    .setView(customView)
                    .create()

                progressDialog.showTinted()

                // The Handler is created on the UI thread, so the delayed block can touch views
                // directly.
                val handler = Handler()
                handler.postDelayed({
                    progressDialog.dismiss()

                    when (productId) {
                        "rads" -> {
                            // Removing the banner views means adView then gives null, so the
                            // pause, resume and destroy calls and the snackbar anchoring all skip
                            // it.
                            findViewById<AdContainerView>(R.id.adHolder).removeAllViews()

                            // Setting both interstitials to null makes the later load and show
                            // paths skip them for the rest of this activity's life.
                            if (mInterstitialAd != null) {
                                mInterstitialAd = null
                            }

                            if (gamezopInterstitial != null) {
                                gamezopInterstitial = null
                            }

                            nativeAdAlertDialog!!.removeAd()

                            makeSnackbar("Ads Removed Successfully!")
                        }

                        "business_statuses" -> {
                            // Uses the same "type" extra values ("business" and "ps") as the
                            // drawer items and the rewarded-ad path, so OtherStatuses gets one
                            // input whether the screen was bought or earned.
                            val otherStatuses = Intent(this@MainActivity, OtherStatuses::class.java)
                            otherStatuses.putExtra("type", "business")
                            this@MainActivity.startActivity(otherStatuses)
                        }

                        "parallel_space" -> {
                            val parallelSpace = Intent(this@MainActivity, OtherStatuses::class.java)
                            parallelSpace.putExtra("type", "ps")
                            this@MainActivity.startActivity(parallelSpace)
                        }
                    }
                }, 1500)


            }

            // The library requires these callbacks; here restore, initialization and errors
            // produce no action.
            override fun onPurchaseHistoryRestored() {
            }

            override fun onBillingInitialized() {
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {
            }
        })
        // Must run after construction and before the isPurchased checks further down in onCreate.
        mBillingProcessor!!.initialize()

        //The TabLayout - [Different Colour for different Theme]
        findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(findViewById<Toolbar>(R.id.toolbar).solidColor) //To set colour of TabLayout as of Toolbar


        // Ties the toolbar's hamburger icon to the drawer; syncState below sets the icon to match
        // the drawer's current state.
        val drawerToggle = ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // Only light themes get the tab icon color on the drawer arrow; dark themes keep the
        // toggle's default color.
        if (!isThemeDark(this@MainActivity))//set the drawer icon color to match with the tabs
            drawerToggle.drawerArrowDrawable.color =
                getTabIconColor(this@MainActivity)
        drawerToggle.isDrawerIndicatorEnabled = true
        drawerToggle.syncState()
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(drawerToggle)
        // Selections in the drawer go to navigationItemSelectedListener, declared as a property
        // below.
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(navigationItemSelectedListener)

        //Marking Home item in Nav Menu as selected by default
        findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.home)


        //OnPageChangeListener
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Called on every frame of a swipe, so an open selection in either status fragment
            // ends as soon as the pages start to move.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Finish any running selection mode while swiping
                if (image.actionMode != null) image.actionMode!!.finish()
                if (video.actionMode != null) video.actionMode!!.finish()
            }

            override fun onPageScrollStateChanged(state: Int) {}
            // Pages 0 to 2 log their tab name; page 3 is a blank fragment, so selecting it opens
            // an external custom tab and makes sure the games interstitial is loading.
            override fun onPageSelected(page: Int) {

                when (page) {
                    0 -> {
                        HelperMethods.logTabsFirebaseEvent(this@MainActivity, "image")
                    }
                    1 -> {
                        HelperMethods.logTabsFirebaseEvent(this@MainActivity, "video")
                    }
                    2 -> {
                        HelperMethods.logTabsFirebaseEvent(this@MainActivity, "social")
                    }
                }

                // The null check skips preloading when ads were removed, but the custom tab opens
                // either way.
                if (page == 3) {
                    if (gamezopInterstitial != null) {
                        if (!gamezopInterstitial!!.isLoaded && !gamezopInterstitial!!.isLoading) loadGamezopInterstitial()
                    }

                    CustomTabsHelper.launchChromeTab(this@MainActivity)
                }

            }

        })

        //Set AdMob Ads and Handlers
        if (!mBillingProcessor!!.isPurchased("rads")) {

            // Both interstitials and the banner are created only for users who have not bought
            // "rads".
            gamezopInterstitial = InterstitialAd(this)

            mInterstitialAd = InterstitialAd(this)

            //AdMob - [Banner Ad]
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()

            gamezopInterstitial!!.adUnitId = "ca-app-pub-0000000000000000/1111111111"
            // When the games interstitial closes, it starts the next load, moves the pager to page
            // 2 and dismisses the loading dialog that onResume showed.
            gamezopInterstitial!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    loadGamezopInterstitial()
                    // Leaving page 3 means the next tap on Games counts as a page change again and
                    // fires onPageSelected.
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 2
                    if (loading != null) loading!!.dismiss()
                }
            }
            loadGamezopInterstitial()

            mInterstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/2222222222"
            mInterstitialAd!!.adListener = object : AdListener() {
                // This is the interstitial shown from onBackPressed. After it closes, the native
                // exit dialog appears; if showing it throws, the drawer opens instead and the flag
                // is recorded.
                override fun onAdClosed() {
                    //if exit on back pressed ---
                    try {
                        nativeAdAlertDialog!!.show()
                    } catch (ignore: Exception) {
                        if (findViewById<DrawerLayout>(R.id.drawer_layout) != null) {
                            findViewById<DrawerLayout>(R.id.drawer_layout)
                                .openDrawer(GravityCompat.START, true)
                            isDrawerOpen = true
                        }
                    }
                }
            }
            loadInterstitial()
        }

        // The dialog must exist before loadNativeAd, which calls into it.
        igniteExitNative()
        loadNativeAd()

        // Runs after setupViewPager, so the Games page index can be reached when the page exists.
        isOpenGames()

        remoteConfig.addListener(object: RemoteConfig.RemoteConfigListener {
            // Adds a blank "Games" page when enabled and absent, or removes index 3 when disabled
            // and present. For example, three pages with isTabEnabled true become four, and four
            // pages with false become three.
            override fun onSuccess(isTabEnabled: Boolean, isMenuEnabled: Boolean) {

                if (isTabEnabled) {
                    if (!adapter.isGamesTabExist())
                        adapter.addFragment(Fragment(), "Games")
                } else {
                    if (adapter.isGamesTabExist())
                        adapter.removeFragment(3)
                }
                // A changed tab list makes the strip anew, without its icons.
                setTabIcons()
            }

            override fun onFailed(exception: Exception) {
                Log.d("", "onFailed: $exception")
            }
        })
        // The listener is registered before the fetch starts, so the result is not missed.
        remoteConfig.fetchAndActivate()

        // The first page is already showing before the listener exists, so onPageSelected never
        // fires for it and the image tab is logged here instead.
        HelperMethods.logTabsFirebaseEvent(this, "image")
    }


    /**
     * Most items return false, which leaves Home checked in the drawer; only Home returns true.
     */
    private val navigationItemSelectedListener: NavigationView.OnNavigationItemSelectedListener =
        NavigationView.OnNavigationItemSelectedListener { menuItem ->
            closeDrawer()
            when (menuItem.itemId) {

                R.id.home -> {
                    return@OnNavigationItemSelectedListener true
                }

                // Opens settings; like the other actions it ends at the shared false return.
                R.id.settings -> startActivity(Intent(this@MainActivity, SettingsActivity::class.java))

                R.id.rate -> {
                    // Opens this app's store page through a market URI; if no app handles it, the
                    // exception turns into a snackbar. The "Thank You" snackbar shows before the
                    // attempt.
                    val packageName: String = this@MainActivity.packageName

                    try {
                        makeSnackbar("Thank You")
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                        )
                    } catch (exception: Exception) {
                        makeSnackbar("PlayStore not Installed or is Disabled!")
                    }

                }

                R.id.business -> {
                    // Without the purchase, a dialog offers a purchase on its negative button and
                    // a rewarded ad on its positive button; with it, the business statuses screen
                    // opens directly.
                    if (!mBillingProcessor!!.isPurchased("business_statuses")) {
                        val customView: View = View.inflate(this, R.layout.dialog_buy_business, null)
                        val dialog = MaterialAlertDialogBuilder(this).apply {
                            setView(customView)

                            setNegativeButton(
                                "Purchase"
                            ) { dialogInterface, _ ->
                                mBillingProcessor!!.purchase(this@MainActivity, "business_statuses")
                                dialogInterface.dismiss()
                            }

                            setPositiveButton(
                                "Watch Ad"
                            ) { dialogInterface, _ ->
                                loadRewardedVideoAd("business")
                                dialogInterface.dismiss()
                            }
                        }.create()
                        dialog.showTinted()
                    }else{
                        val business = Intent(this@MainActivity, OtherStatuses::class.java)
                        business.putExtra("type", "business")
                        this@MainActivity.startActivity(business)
                    }
                }

                R.id.ps -> {
                    if (!mBillingProcessor!!.isPurchased("parallel_space")) {
                        // ParallelSpaceUtils calls onPurchaseClick with shouldBuy true to start
                        // the purchase, or false to load a rewarded ad of type "ps"; the dialog
                        // closes in both cases.
                        object : ParallelSpaceUtils(this@MainActivity) {
                            override fun onPurchaseClick(
                                dialogInterface: DialogInterface,
                                shouldBuy: Boolean
                            ) {
                                if (shouldBuy) mBillingProcessor!!.purchase(
                                    this@MainActivity,
                                    "parallel_space"
                                ) else {
                                    loadRewardedVideoAd("ps")
                                }
                                dialogInterface.dismiss()
                            }
                        }.start()
                    }else{
                        val ps = Intent(this@MainActivity, OtherStatuses::class.java)
                        ps.putExtra("type", "ps")
                        this@MainActivity.startActivity(ps)
                    }
                }

                // Runs three separate checks in order: billing service availability, an existing
                // purchase, and a missing purchase. The last two are mutually exclusive, so one of
                // the two "rads" dialogs appears each time.
                R.id.rads -> {

                    // Alert if Google Play Store not available
                    if (!BillingProcessor.isIabServiceAvailable(this@MainActivity)) {
                        val alertDialog = MaterialAlertDialogBuilder(this@MainActivity)
                            .setTitle("Error")
                            .setMessage("You cannot Purchase this because you are using an Older version of Google PlayStore/Services... \nPlease upgrade Google Play Store / Services to the Latest Version")
                            .setPositiveButton("Okay", null)
                            .setCancelable(false)
                            .create()
                        alertDialog.showTinted()
                    }

                    //Only work when user has already purchased Remove Ads
                    if (mBillingProcessor!!.isPurchased("rads")) {
                        val alertDialog = MaterialAlertDialogBuilder(this)
                        alertDialog.setMessage("You have already Removed Ads :) \nThanks!")
                        alertDialog.setPositiveButton("Okay", null)
                        alertDialog.create().showTinted()
                    }


                    if (!mBillingProcessor!!.isPurchased("rads")) {
                        //Disabled if Remove Ads is purchased already
                        val customView: View = View.inflate(this, R.layout.dialog_remove_ads, null)
                        val dialog = MaterialAlertDialogBuilder(this@MainActivity).apply {
                            setView(customView)

                            setCancelable(false)

                            setPositiveButton(
                                "Remove Ads"
                            ) { dialogInterface, _ ->
                                mBillingProcessor!!.purchase(this@MainActivity, "rads")
                                dialogInterface.dismiss()
                            }
                            setNegativeButton(
                                "Cancel", null
                            )
                        }.create()
                        dialog.showTinted()
                    }
                }// End of Remove Ads

                // Builds the same plain-text share chooser as the options-menu share item.
                R.id.share -> {
                    //Sharing the app
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Status Saver App")
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Try this Awesome App 'Status Saver' which helps you in Saving all the WhatsApp Statuses ..! " +
                                "\nhttps://play.google.com/store/apps/details?id=com.example.saveit"
                    )
                    startActivity(Intent.createChooser(sendIntent, "Share Via"))
                }

            }

            // Settings, Rate, Business, Parallel Space, Remove Ads and Share all end here, so none
            // of them stays checked.
            return@OnNavigationItemSelectedListener false
        }

    /**
     * Moves to page 3 when the launching intent's action is the app's package name followed by
     * ".OPEN_GAMES". If no Games page exists yet, ViewPager limits the index to its last page.
     */
    private fun isOpenGames() {
        if(intent != null) {
            if(intent.action != null) {
                if (intent.action.equals("${this.packageName}.OPEN_GAMES")) {
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 3
                }
            }
        }
    }

    private fun igniteExitNative() {
        // Each time the dialog's callback fires, the field is replaced with a new dialog and a
        // fresh ad is loaded, so the next exit attempt never reuses a spent dialog.
        nativeAdAlertDialog = NativeAdAlertDialog(this) {
            igniteExitNative()
            loadNativeAd()
        }
    }

    /**
     * Both fragments read the same directory and status constant; they differ only in the notice
     * preference key and ADAPTER_TYPE (0 for images, 1 for videos). This must run before
     * setupViewPager adds them.
     */
    private fun prepareFragments() {
        image = LegacyStatusFragment()
        val imageBundle = Bundle()
        imageBundle.putString("SHARED_PREFERENCE_KEY", "show_notice_image")
        imageBundle.putString("DIRECTORY", Constants.path)
        imageBundle.putString("STATUS_CONSTANT", "normal")
        imageBundle.putInt("ADAPTER_TYPE", 0)
        image.arguments = imageBundle


        video = LegacyStatusFragment()
        val videoBundle = Bundle()
        videoBundle.putString("SHARED_PREFERENCE_KEY", "show_notice_video")
        videoBundle.putString("DIRECTORY", Constants.path)
        videoBundle.putString("STATUS_CONSTANT", "normal")
        videoBundle.putInt("ADAPTER_TYPE", 1)
        video.arguments = videoBundle
    }

    //Setting Custom Icons to the TabLayout - [Different for different Theme]
    private fun setTabIcons() {
        // Tabs 0 to 2 always exist after setupViewPager; the !! would throw if any were missing.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setIcon(R.drawable.image_tab)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setIcon(R.drawable.video_tab)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.setIcon(R.drawable.social_downloader_tab)

        // The first tab starts selected, so it gets the accent color while the others get the
        // plain tab icon color.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.icon!!.setColorFilter(getAccentColor(this), PorterDuff.Mode.SRC_IN)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.icon!!.setColorFilter(getTabIconColor(this), PorterDuff.Mode.SRC_IN)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.icon!!.setColorFilter(getTabIconColor(this), PorterDuff.Mode.SRC_IN)

        // Tab 3 exists only while the Games page is present; otherwise getTabAt gives null and the
        // exception is swallowed.
        try {
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.setIcon(R.drawable.games_tab)
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.icon!!.setColorFilter(getTabIconColor(this), PorterDuff.Mode.SRC_IN)
        } catch (e: Exception) {}

        // While "isShown" is false, the social tab (index 2) shows a badge until the user first
        // selects it.
        val prefs: SharedPreferences = getSharedPreferences("socialsTabBadgePrefs", Context.MODE_PRIVATE)
        // Read once when the listener is built; later writes to the preference do not change this
        // captured value.
        val isBadgeShown = prefs.getBoolean("isShown", false)
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A strip made anew has no icons until setTabIcons runs again.
                tab?.icon?.setColorFilter(
                    getAccentColor(this@MainActivity),
                    PorterDuff.Mode.SRC_IN
                )

                if (tab!!.position == 2 && !isBadgeShown) {
                    tab.removeBadge()
                    // Writing true keeps the badge from being created the next time setTabIcons
                    // runs.
                    prefs.edit().putBoolean("isShown", true).apply()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.icon?.setColorFilter(getTabIconColor(this@MainActivity), PorterDuff.Mode.SRC_IN)

                // Leaving any tab clears its badge, including numeric badges set through
                // showBadgeAt.
                tab!!.removeBadge()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        if (!isBadgeShown) {
            // Created here so a first-time user sees the social tab marked.
            val badge: BadgeDrawable = findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.orCreateBadge
            badge.isVisible = true
        }
    }

    /**
     * Shows a numeric badge on a tab; for example, index 2 with number 5 shows "5" on the social
     * tab. An index with no tab throws and is ignored.
     */
    fun showBadgeAt(index: Int, number: Int) {
        try {
            val badge = findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.orCreateBadge
            badge.isVisible = true
            badge.number = number
        } catch (ignore: Exception) {
        }
    }

    /**
     * The insertion order fixes the page indices used elsewhere: 0 images, 1 videos, 2 social, 3
     * Games. onPageSelected, isOpenGames and removeFragment(3) all rely on this order.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        adapter = TabPagerAdapter(supportFragmentManager)
        adapter.addFragment(image, "Images")
        adapter.addFragment(video, "Videos")
        adapter.addFragment(SocialFragment(), "Social Downloader")

        // Uses whatever value remote config holds at startup; the fetch listener corrects the page
        // list once a fetch succeeds.
        if (remoteConfig.isGamezopTabEnabled) {
            adapter.addFragment(Fragment(), "Games")
        }

        viewPager.adapter = adapter
    }



    fun closeDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, true)
    }

    /**
     * Shown by onResume during the 1500 ms before the games interstitial, and dismissed by that
     * ad's close callback.
     */
    var loading: AlertDialog? = null

    private fun loadGamezopInterstitial() {
        if (gamezopInterstitial != null) { //Double Check
            // Starts a request only when none is in flight and no ad is waiting, so repeated calls
            // never stack requests.
            if (!gamezopInterstitial!!.isLoading && !gamezopInterstitial!!.isLoaded)
                gamezopInterstitial!!.loadAd(getAdRequest())
        }
    }

    fun loadInterstitial() {
        if (mInterstitialAd != null) { //Double Check
            // Same guard as loadGamezopInterstitial; the exit interstitial also gets loaded again
            // after it closes.
            if (!mInterstitialAd!!.isLoading && !mInterstitialAd!!.isLoaded)
                mInterstitialAd!!.loadAd(getAdRequest())
        }
    }

    fun makeSnackbar(text: String) {
        // When the banner is visible, the snackbar is anchored to it so the bar appears above the
        // ad instead of covering it; dark themes also get custom text and background colors.
        val bar: Snackbar = Snackbar.make(findViewById<DrawerLayout>(R.id.drawer_layout), text, Snackbar.LENGTH_SHORT)
        adView?.let {
            if (it.visibility == View.VISIBLE) bar.anchorView = it
        }

        if (isThemeDark(this)) {
            bar.setTextColor(
                getTabIconColor(
                    this
                )
            )
            bar.setBackgroundTint(
                getAccentColor(
                    this
                )
            )
        }

        bar.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing library gets the first look at the result and reports whether it handled it;
        // only results it did not handle go to the superclass.
        if (!mBillingProcessor!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Any page after the first steps back one page (for example, 2 goes to 1). On page 0, a user
     * who kept ads sees the exit interstitial when one is loaded, and the native exit dialog
     * otherwise. An open drawer is closed first and goes straight to the dialog.
     */
    override fun onBackPressed() {
        // If the user is on another tab, first move the ViewPager back one page
        if (findViewById<ViewPager>(R.id.viewPager).currentItem != 0) {
            findViewById<ViewPager>(R.id.viewPager).currentItem = findViewById<ViewPager>(R.id.viewPager).currentItem - 1
        } else {
            if (!mBillingProcessor!!.isPurchased("rads")) {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    closeDrawer()
                    nativeAdAlertDialog!!.show()
                } else if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show() //Interstitial Ad
                }else{
                    nativeAdAlertDialog!!.show()
                }
            }else{
                nativeAdAlertDialog!!.show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // adView is null once ads are removed, so the pause is skipped.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()

        if (isGamezopTabOpened) {
            if (timeWhenGamesTabClicked != 0L) {
                // Measures how long the user was away after tapping Games; for example, a tap at
                // 1,000,000 ms and a resume at 1,040,000 ms logs 40,000.
                val timeSpentUntilAdShown = System.currentTimeMillis() - timeWhenGamesTabClicked
                HelperMethods.logGamezopEngagementDifference(this, timeSpentUntilAdShown)
                timeWhenGamesTabClicked = 0 //Resetting the Time
            }

            isGamezopTabOpened = false

            gamezopInterstitial?.let {
                // A loaded ad shows after a 1500 ms loading dialog; with no loaded ad, or no ad
                // object at all, the pager goes back to page 0 instead.
                if (it.isLoaded) { /*showing Ad after 1.5 seconds*/
                    loading = getLoadingDialog(this, "Just a second...")
                    loading!!.show()

                    Handler().postDelayed({
                        gamezopInterstitial!!.show()
                    }, 1500)
                } else {
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 0
                }
            } ?: run {
                findViewById<ViewPager>(R.id.viewPager).currentItem = 0
            }
        }

        updateHelper.handleOnResumeFlow()
        adView?.resume()

        try {
            // Calls onResume directly on the image and video fragments, the first two pages added
            // in setupViewPager; any exception is ignored.
            adapter.getItem(0).onResume()
            adapter.getItem(1).onResume()
        } catch (ignore: Exception) { }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the billing service connection and the banner when the activity ends.
        mBillingProcessor?.release()
        adView?.destroy()
    }

    //OptionsMenu - The Share and Other Apps options
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each item's icon is tinted to match the theme; the loop assumes every item in the menu
        // has an icon.
        parentMenu = menu

        menuInflater.inflate(R.menu.main_screen_menu, menu)

        //Set the Menu item colours according to theme
        val menuItemCount: Int = menu.size()

        for (i in 0 until menuItemCount) {
            menu.getItem(i).icon
                .setColorFilter(getTabIconColor(this), PorterDuff.Mode.SRC_IN)
        }
        return true
    }

    /**
     * Returns true for every item, so the system treats even unmatched items as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Status Saver App")
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Try this Awesome App 'Status Saver' which helps you in Saving all the WhatsApp Statuses ..! " +
                            "\nhttps://play.google.com/store/apps/details?id=com.example.saveit"
                )
                startActivity(Intent.createChooser(sendIntent, "Share Via"))
            }

            R.id.apps -> {
                //Other Apps
                val otherAppsDialog = MaterialAlertDialogBuilder(this).apply {
                    setTitle("Alert")
                    setMessage("We have some other cool Apps that we'd like you to check out!\n\n* InSaver - Save Insta DP's and Stories\n* Focus - Be Productive!\n* TexWalls! - Text Wallpapers!")
                    setPositiveButton(
                        "Show"
                    ) { dialog, _ ->
                        dialog.dismiss()

                        // Searches the store for the publisher's apps; if no app can handle the
                        // market URI, the thrown exception becomes a snackbar.
                        try {
                            this@MainActivity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:Example Studio")
                                )
                            )
                        } catch (exception: Exception) {
                            //Unable to find the PlayStore or is Disabled O.o
                            makeSnackbar("PlayStore not Installed or is Disabled!")
                        }
                    }

                    setNegativeButton(
                        "Cancel", null
                    )
                }.create()
                otherAppsDialog.showTinted()
            }
        }

        return true
    }


    /**
     * Shows a non-cancelable loading dialog and loads a rewarded video, which plays as soon as it
     * loads. When the video closes, OtherStatuses opens with the given type and isRewarded true,
     * but only if isAdCompletelyShown is set. A failed load dismisses the dialog and shows a
     * snackbar.
     */
    fun loadRewardedVideoAd(type: String) {

        val customView: View = View.inflate(this, R.layout.dialog_verify_purchase, null)
        val progressBar: CircularProgressBar = customView.findViewById(R.id.progress_bar)
        val text: TextView = customView.findViewById(R.id.text)

        progressBar.setProgressBarColor(getPrimaryColor(this))
        text.text = getString(R.string.loading_ad)

        val progressDialog = MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setView(customView)
            .show()

        // Setting the listener replaces any listener from an earlier call on this instance, so
        // each call's type is the one that gets used.
        val rewardedVideoAd: RewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd.setRewardedVideoAdListener(object :
            RewardedVideoAdListener {

            override fun onRewardedVideoCompleted() {
                isAdCompletelyShown = true
            }

            override fun onRewardedVideoAdLoaded() {
                progressDialog.dismiss()
                rewardedVideoAd.show()
            }

            override fun onRewardedVideoAdClosed() {
                if (isAdCompletelyShown) {
                    val otherStatuses = Intent(
                        this@MainActivity,
                        OtherStatuses::class.java
                    )
                    otherStatuses.putExtra("type", type)
                    otherStatuses.putExtra("isRewarded", true)
                    startActivity(otherStatuses)
                } else {
                    makeSnackbar("Watch Ad Completely!")
                }
            }

            override fun onRewardedVideoAdFailedToLoad(i: Int) {
                progressDialog.dismiss()
                makeSnackbar("Error loading Ad.")
            }

            // Unused Override Methods
            override fun onRewarded(rewardItem: RewardItem) {}
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoStarted() {}
        })
        rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/3333333333", getAdRequest())
    }

    /**
     * Loads the exit dialog's ad only for users who have not bought "rads".
     */
    fun loadNativeAd() {
        if (!mBillingProcessor!!.isPurchased("rads")) {
            nativeAdAlertDialog!!.loadBannerAd()
        }
    }

    /**
     * Binds a UnifiedNativeAd to a view that must contain the four appinstall ids, cast to
     * ImageView, TextView and Button. The icon view is hidden when the ad has no icon.
     */
    private fun populateUnifiedNativeAdView(
        nativeAppInstallAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        // Set the ad assets.
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.bodyView = adView.findViewById(R.id.appinstall_body)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        val icon = nativeAppInstallAd.icon

        if (icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
        }
        (adView.headlineView as TextView).text = nativeAppInstallAd.headline

        (adView.bodyView as TextView).text = nativeAppInstallAd.body

        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction


        // Called last so the SDK registers the ad against asset views that are already assigned
        // and filled.
        adView.setNativeAd(nativeAppInstallAd)
    }
}
