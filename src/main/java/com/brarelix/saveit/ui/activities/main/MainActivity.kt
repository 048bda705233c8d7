/*
 * Hosts the main screen: a drawer, a toolbar, a four-tab pager of image, video, sticker and tool
 * fragments, a banner slot and a button that opens notification-listener settings. onCreate may
 * first hand off to StorageHandlerActivity and return. Otherwise it asks for notification
 * permission, starts status loading in MainViewModel, builds the views and tabs, places a banner
 * and requests ad consent. Most later calls (snackbars, badges, tab moves, back handling) read
 * activityBinding, so they depend on onCreate having inflated it. BannerPreloader is static state
 * shared with the preload code; this activity reads, consumes, cancels and clears it.
 */
package com.brarelix.saveit.ui.activities.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.android.billingclient.api.Purchase
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.StorageHandlerActivity
import com.brarelix.saveit.ui.fragments.stickles.StickersFragment
import com.brarelix.saveit.utils.extensions.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ActivityMainBinding
import unnamed.ActivityObserver
import unnamed.BackPressDialog
import unnamed.BannerPreloader
import unnamed.BannerRegistry
import unnamed.MainViewModel
import unnamed.MediaFragment
import unnamed.NotificationPermission
import unnamed.PromoManager
import unnamed.StoragePaths
import unnamed.TabPagerAdapter
import unnamed.ToolsFragment
import unnamed.defaultPreferences
import unnamed.isAtleast
import unnamed.isAtleastRed
import unnamed.isDebugBuild
import unnamed.launchOn
import unnamed.logError
import unnamed.newMediaFragment
import unnamed.notificationHelper
import unnamed.postDelayed
import unnamed.preferenceChangesRef
import unnamed.preferences
import unnamed.prepareActivity
import unnamed.registerObserver
import unnamed.repeatOnState
import unnamed.runOnMain
import unnamed.showDialogSafely
import unnamed.styleSnackbar

class MainActivity : BaseActivity() {
    var pendingFlag = false

    /**
     * Built in onCreate after the views are inflated; the back handler checks isInitialized before
     * relying on it.
     */
    lateinit var tabPagerAdapter: TabPagerAdapter

    /**
     * Shown when back is pressed on the first tab. It is lateinit, so it must be assigned before a
     * back press reaches onBackPressedCompat, or the access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backPressDialog: BackPressDialog

    /**
     * Assigned only on the banner paths in onCreate, and on the loading path only once onLoaded
     * runs. When ads are removed it stays unset, which is why isAdContainerShown and
     * handlePurchase test isInitialized first.
     */
    private lateinit var adContainerView: AdContainerView
    private lateinit var image: MediaFragment
    private lateinit var video: MediaFragment
    private lateinit var latestStickers: StickersFragment

    /**
     * Left unset when onCreate returns early for the storage redirect, so callers that can run in
     * that case check isInitialized.
     */
    lateinit var activityBinding: ActivityMainBinding

    private val viewModel: MainViewModel by viewModels()

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity is started. The returned result is ignored.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {}

    /**
     * Registers two repeatOnState callbacks at construction: one keyed on CREATED that refreshes
     * the options menu, and one keyed on RESUMED that re-checks the home drawer item.
     */
    init {
        repeatOnState(this, Lifecycle.State.CREATED) {
            invalidateOptionsMenu()
        }
        repeatOnState(this, Lifecycle.State.RESUMED) {
            // The guard covers an activity that returned from onCreate before inflating its views.
            if (::activityBinding.isInitialized) activityBinding.navigationView.setCheckedItem(R.id.home)
        }
    }

    /**
     * Every selection closes the drawer. Only the home item returns true, and NavigationView shows
     * an item as selected only when the listener returns true, so other items never stay checked.
     */
    val navigationListener =
        NavigationView.OnNavigationItemSelectedListener { menuItem ->
            activityBinding.root.closeDrawer(GravityCompat.START)
            menuItem.itemId == R.id.home
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 30 and above, statuses are read through a persisted tree URI. Without one,
        // StorageHandlerActivity starts in a fresh task (CLEAR_TASK plus NEW_TASK), and the return
        // skips all setup, so no lateinit here is assigned.
        if (isAtleast(30)) {
            val uri = preferences(this, "persistedTreeUri").getString("uri", "")
            if (uri.isNullOrEmpty()) {
                val intent = Intent(this@MainActivity, StorageHandlerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return
            }
        }

        if (isAtleast(33)) {
            if (isAtleast(33) && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The dialog cannot be cancelled, so only Grant closes it. Request code 900 must
                // match the check in onRequestPermissionsResult, which shows the promo dialog
                // afterwards.
                MaterialAlertDialogBuilder(this).apply {
                    setCancelable(false)
                    setTitle("Notifications")

                    setMessage("Notification Permission is required on Android 13+ devices to show app, misc & new statuses notifications.")

                    setPositiveButton("Grant") { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 900)
                    }

                    showDialogSafely(this, this@MainActivity)
                }
            } else {
                // When permission is already held, or the API is below 33, the promo dialog is
                // shown at once instead of waiting for a permission result.
                showPromoDialog()
                NotificationPermission.granted = true
            }
        } else {
            showPromoDialog()
            NotificationPermission.granted = true
        }

        // The reference may hold no LiveData; the safe call then skips observing. Each emission
        // rebuilds the options menu.
        preferenceChangesRef.get()?.observe(this) {
            invalidateOptionsMenu()
        }

        registerObserver(this, ActivityObserver())
        prepareActivity(this)

        // Status loading runs only while viewModel.hasLoaded() is false. The business or regular
        // statuses path is chosen first, then loadStatuses runs through launchOn on
        // Dispatchers.IO. Any Throwable is logged and swallowed, so the screen still builds.
        try {
            val app = viewModel.app
            if (!viewModel.hasLoaded()) {
                viewModel.statusesPath =
                    if (viewModel.isBusiness) StoragePaths.resolveBusinessStatusesPath(app)
                    else StoragePaths.resolveStatusesPath(app)
                launchOn(viewModel, Dispatchers.IO) {
                    viewModel.loadStatuses()
                }
            }
        } catch (e: Throwable) {
            logError(e)
            e.printStackTrace()
        }

        activityBinding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(activityBinding.root)

        val toolbar = activityBinding.toolbarStub.root
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle("Status & Stickers")

        // The toolbar's first child is treated as the title. If it is missing or not a TextView,
        // getChildAt gives null or a non-TextView and nothing is styled.
        toolbar.getChildAt(0).let { titleView ->
            if (titleView is TextView) {
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD)
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            }
        }

        // Set the NavigationView and check the home item.
        val navigationView = activityBinding.navigationView

        // Drop the "Remove Ads" item if the ads are already removed.
        if (isAtleastRed() && isAdRemoved()) navigationView.menu.removeItem(R.id.rads)

        navigationView.setCheckedItem(R.id.home)
        navigationView.setNavigationItemSelectedListener(navigationListener)

        val drawerLayout = activityBinding.root
        // Passing the toolbar makes its navigation icon toggle the drawer. syncState sets the icon
        // to match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            0,
            0
        )
        toggle.syncState()
        drawerLayout.addDrawerListener(toggle)

        image = newMediaFragment(true, false, null)
        video = newMediaFragment(true, true, null)
        latestStickers = StickersFragment()

        // The order fixes the tab positions: Images 0, Videos 1, Stickers 2, Tools 3. Position 2
        // is hard-coded for the sticker badge and for onNewIntent, and position 0 is treated as
        // home by the back handler.
        tabPagerAdapter = TabPagerAdapter(this).apply {
            addFragment(
                image,
                "Images", R.drawable.image_tab_icon
            )
            addFragment(
                video,
                "Videos", R.drawable.video_tab_icon
            )
            addFragment(
                latestStickers,
                "Stickers", R.drawable.tab_sticker_icon
            )
            addFragment(
                ToolsFragment(),
                "Tools",
                R.drawable.misc_tab_icon
            )
        }

        // ViewPager configuration
        activityBinding.viewPager.apply {
            // With four pages, a limit of 3 keeps every page created whichever tab is current, so
            // switching tabs does not rebuild fragments.
            offscreenPageLimit = 3
            adapter = tabPagerAdapter
        }

        // TabLayout
        TabLayoutMediator(
            activityBinding.tabLayout, activityBinding.viewPager
        ) { tab, position ->
            tab.text = tabPagerAdapter.titles[position]
            tab.setIcon(tabPagerAdapter.icons[position])
        }.attach() // Links the TabLayout to ViewPager!

        // Create the badge of the stickers tab up front.
        activityBinding.tabLayout.getTabAt(2)?.also { tab ->
            tab.orCreateBadge
        }

        // Selecting any tab clears that tab's badge.
        activityBinding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                hideTabBadge(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Reuse a preloaded banner if there is one, otherwise wait for it or load a new one.
        val failed = BannerPreloader.failed
        // A failed preload leaves a stale reference, so it is cleared and every branch below
        // treats the banner as absent.
        if (failed) BannerPreloader.bannerRef.clear()
        val loading = BannerPreloader.loading
        // Four cases follow. Example: ads not removed, no failure, no banner yet and loading true
        // takes the third branch, which waits for onLoaded. With nothing loading, the last branch
        // builds a new banner.
        if (isAdRemoved()) {
            // With ads removed, a banner from a preload that did not fail is destroyed and dropped
            // along with its callback. A load still in flight is flagged as cancelled.
            if (!failed) {
                BannerPreloader.onLoaded = null
                val bannerRef = BannerPreloader.bannerRef
                bannerRef.get()?.destroyAd()
                bannerRef.clear()
            }
            if (loading) BannerPreloader.cancelled = true
        } else if (!failed && BannerPreloader.bannerRef.get() != null) {
            // The preloaded view may still sit in another parent. Android throws
            // IllegalStateException when adding a view that already has a parent, so it is
            // detached first.
            val preloaded = BannerPreloader.bannerRef.get()!!
            adContainerView = preloaded
            preloaded.id = R.id.adContainerView
            BannerPreloader.consumed = true
            (adContainerView.parent as? ViewGroup)?.removeView(adContainerView)
            activityBinding.adContainerViewHolder.removeAllViews()
            activityBinding.adContainerViewHolder.addView(adContainerView)
        } else if (!failed && loading) {
            // Runs when the preload finishes. onDestroy sets it back to null so it cannot reach
            // views of a destroyed activity.
            BannerPreloader.onLoaded = {
                BannerPreloader.bannerRef.get()?.let { banner ->
                    adContainerView = banner
                    activityBinding.adContainerViewHolder.removeAllViews()
                    activityBinding.adContainerViewHolder.addView(banner)
                }
            }
        } else {
            // The holder becomes visible only in the load callback, so for a new banner
            // isAdContainerShown stays false until an ad has loaded.
            val banner = AdContainerView(this)
            adContainerView = banner
            banner.id = R.id.adContainerView
            val adUnitId = getString(R.string.banner)
            banner.loadAdView(adUnitId) {
                activityBinding.adContainerViewHolder.visibility = View.VISIBLE
            }
            BannerRegistry.register(banner, "main", false)
            activityBinding.adContainerViewHolder.removeAllViews()
            activityBinding.adContainerViewHolder.addView(adContainerView)
        }

        val helper = notificationHelper(this)
        // On API 22 and above the framework constant is used; below that, the action is given as a
        // literal string.
        val listenerSettingsIntent =
            if (isAtleast(22)) Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            else Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")

        activityBinding.recoverMessages.apply {
            // The button gets a click handler only when some activity resolves the
            // listener-settings intent; otherwise it is hidden.
            if (listenerSettingsIntent.resolveActivity(helper.context.packageManager) != null) setOnClickListener {
                permissionLauncher.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            } else visibility = View.GONE
        }

        tabPagerAdapter.notifyItemChanged(0)

        // Consent info is refreshed first. On success, loadAndShowConsentFormIfRequired shows a
        // form only when one is required. Errors from either step are logged and nothing else
        // happens.
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        val builder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
        isDebugBuild()
        val params = builder.build()
        consentInformation.requestConsentInfoUpdate(this, params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError ->
                    if (null != formError) Log.e(
                        "ConsentManager",
                        "${formError.errorCode} , ${formError.message}"
                    )
                }
            },
            { formError ->
                Log.e("ConsentManager", formError.errorCode.toString())
            }
        )
    }

    /**
     * Both lateinit checks come before the visibility read, so an unbuilt screen or an ad-free
     * session returns false instead of throwing.
     */
    fun isAdContainerShown() =
        ::adContainerView.isInitialized && ::activityBinding.isInitialized &&
            activityBinding.adContainerViewHolder.visibility == View.VISIBLE

    /**
     * Shown once per install: the lesserAdsPromo flag is written only when "Got it!" is pressed,
     * so a dialog closed any other way returns on the next call.
     */
    fun showPromoDialog() {
        if (defaultPreferences().getBoolean("lesserAdsPromo", false)) return

        MaterialDialog(this@MainActivity).show {
            cornerRadius(16f)

            icon(R.drawable.star)
            title(text = "We’ve Got News!")
            message(
                text = """
                    Introducing the Stickers Section✨

                    🎯 Disappearing Statuses now uses overlay instead of notification reader.

                    Plus, we've introduced a new look with the Material You design system.
                    
                    Sticker Picker app store is now ready, which includes various categories like Emoticons Stickers.
                    
                    Leave your feedback and suggestions via the Settings 🧡
                """.trimIndent()
            )
            positiveButton(text = "Got it!") {
                it.setActionButtonEnabled(WhichButton.POSITIVE, false)
                defaultPreferences().edit().putBoolean("lesserAdsPromo", true).apply()
            }

            getActionButton(WhichButton.POSITIVE).updateTextColor(getColor(R.color.colorAccent))
        }
    }

    /**
     * When ads were removed, the banner is destroyed and the activity recreated, so onCreate runs
     * again and takes the ads-removed banner branch. Otherwise only the Remove Ads drawer item is
     * dropped, on the main dispatcher.
     */
    fun handlePurchase(
        purchase: Purchase,
        adsRemoved: Boolean
    ) {
        if (adsRemoved) {
            if (::adContainerView.isInitialized) adContainerView.destroyAd()
            runOnMain { recreate() }
        } else lifecycleScope.launch(Dispatchers.Main) {
            activityBinding.navigationView.menu.removeItem(R.id.rads)
        }
    }

    override fun makeSnackbar(message: String) {
        // The recover button moves up by 55 dp while the Snackbar is shown, and the callback puts
        // it back at its resting Y (0), so Snackbars in quick succession never leave it raised.
        val recoverMessagesY = 0f
        activityBinding.recoverMessages.animate()
            .translationY(recoverMessagesY - 55.dpToPx(this@MainActivity))
            .start()

        // When the banner holder is visible, the Snackbar is anchored to it so it appears above
        // the ad instead of covering it.
        fun getSnackbar(): Snackbar {
            val snackbar =
                Snackbar
                    .make(activityBinding.root, message, Snackbar.LENGTH_SHORT)

            // If the ad container is shown...
            if (isAdContainerShown()) snackbar.anchorView =
                activityBinding.adContainerViewHolder

            return snackbar
        }

        // Create and Show the Snackbar
        getSnackbar().apply {
            // The callback is added before show() so its dismissal handler always runs and returns
            // the button to 0.
            addCallback(ExtendedFlatButtonCallback(this@MainActivity, recoverMessagesY))
            styleSnackbar(this)
            show()
        }
    }

    /**
     * Trace with ads shown: on tab 2 with a promo ready, the promo shows and then goToPreviousTab
     * moves to tab 1. On tab 0, backPressDialog opens. Without the adapter, a ready promo is shown
     * whatever the tab. With ads removed, any exception, such as an unset binding, falls back to
     * the dialog.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressedCompat() {
        if (!isAdRemoved()) {
            if (::activityBinding.isInitialized) {
                val position = activityBinding.tabLayout.selectedTabPosition
                val promo = PromoManager.promo
                if (::tabPagerAdapter.isInitialized) {
                    if (position != 0 && promo.isReady()) promo.show(
                        this,
                        ::goToPreviousTab
                    ) else if (position != 0) goToPreviousTab() else backPressDialog.show()
                } else {
                    if (promo.isReady()) promo.show(this, ::goToPreviousTab)
                    else if (position != 0) goToPreviousTab() else backPressDialog.show()
                }
            } else backPressDialog.show()
        } else try {
            if (activityBinding.tabLayout.selectedTabPosition != 0) goToPreviousTab() else backPressDialog.show()
        } catch (e: Exception) {
            logError(e)
            backPressDialog.show()
        }
    }

    /**
     * Steps one tab left, animating both the pager and the tab strip. Callers use it only when the
     * selected tab is not 0.
     */
    fun goToPreviousTab() {
        val tabPosition = activityBinding.tabLayout.selectedTabPosition - 1
        activityBinding.viewPager.setCurrentItem(tabPosition, true)
        activityBinding.tabLayout.setScrollPosition(tabPosition, 0f, true, true)
    }

    /**
     * The count is written only when the badge already holds a number; otherwise the badge is only
     * made visible. orCreateBadge creates the badge if the tab has none.
     */
    override fun showTabBadge(
        position: Int,
        statusesCount: Int
    ) {
        activityBinding.tabLayout.also { tabBar ->
            tabBar.getTabAt(position)?.also { tab ->
                tab.orCreateBadge?.also {
                    if (it.hasNumber()) it.number =
                        statusesCount

                    it.setVisible(true)
                }
            }
        }
    }

    /**
     * Reads the existing badge without creating one, so a tab with no badge is left untouched. The
     * number is reset to 0 and the badge is hidden.
     */
    override fun hideTabBadge(position: Int) {
        val badge = activityBinding.tabLayout.getTabAt(position)
            ?.run { badge }
        badge?.number = 0
        badge?.setVisible(false)
    }

    /** StatusFragment's name for isAdContainerShown. */
    fun isAdVisible() = isAdContainerShown()

    /** StatusFragment's call once a status tab shows all its statuses: its badge goes. */
    fun updateStatusTab(position: Int) = hideTabBadge(position)

    /**
     * An intent flagged as a sticker notification switches to tab 2, but only when the views
     * exist.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("is_stickers_notif", false))
            if (::activityBinding.isInitialized) activityBinding.viewPager.currentItem = 2
    }

    /**
     * When the sticker search item is present, three items are removed and false is returned,
     * which keeps the menu from being shown. Otherwise true is returned at once, and the Remove
     * Ads item is dropped later by the launched coroutine if ads are removed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.apply {
            if (findItem(R.id.search_stickers) != null) {
                removeItem(R.id.tut)
                removeItem(R.id.share)
                removeItem(R.id.quizzop_menu)
            } else {
                lifecycleScope.launch(Dispatchers.Main) {
                    if (isAdRemoved()) removeItem(R.id.rads)
                }

                return true
            }
        }

        return false
    }


    /**
     * Only request 900 is handled. An empty result array, which happens when the request is
     * interrupted, returns without any promo. A denial shows a snackbar. Either way, the promo
     * dialog is queued 750 ms later.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 900) {
            if (grantResults.isEmpty()) return
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) postDelayed(1000) {}
            else {
                makeSnackbar("Notification Permission is required on Android 13+ devices to show app, misc & new statuses notifications.")
            }

            postDelayed(750) {
                showPromoDialog()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A banner preload still running must not reach this activity's views once it is gone.
        BannerPreloader.onLoaded = null
    }

    // Moves the recover messages button back once the Snackbar is gone.
    private class ExtendedFlatButtonCallback(
        private val mainActivity: MainActivity,
        private val recoverMessagesY: Float
    ) : Snackbar.Callback() {

        /**
         * Runs on every dismissal cause, so the button always goes back to the resting Y passed
         * in.
         */
        override fun onDismissed(
            transientBottomBar: Snackbar?,
            event: Int
        ) {
            mainActivity.activityBinding.recoverMessages.animate()
                .translationY(recoverMessagesY)
                .start()
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0

        var lastPromoShownTime: Long = -1
    }

}
