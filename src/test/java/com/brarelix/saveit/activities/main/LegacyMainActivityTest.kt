/*
 * Tests the middle version's main screen: the status tabs, the games tab driven by remote config,
 * the drawer's locked status types, multi-select actions and the back and exit flow. setUp grants
 * storage, marks the remote config as fetched now, marks the update dialog as seen, and points the
 * storage preference at a saved folder in the cache. Tabs are reached through TabPagerAdapter and
 * LegacyStatusFragment. Most checks wait through idleUntil because listing, fetching and saving
 * finish on other threads, and tearDown resets the reward flag between tests.
 */
package com.brarelix.saveit.activities.main

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.adapter.TabPagerAdapter
import com.brarelix.saveit.fragments.LegacyStatusFragment
import com.brarelix.saveit.fragments.MultiSelectionCallback
import com.brarelix.saveit.utils.remote_config.RemoteConfig
import com.brarelix.saveit.utils.constants.Constants
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LegacyMainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Target folder for downloads, stored with a trailing slash as the storage preference in
     * setUp.
     */
    private val saved = File(app.cacheDir, "saved")

    @Before
    fun setUp() {
        LegacyStatuses.grant()
        // the games-tab flags were fetched just now (no fetch), the What's New dialog was seen
        app.getSharedPreferences("appRemoteConfig", 0).edit().putLong("last_fetched_time", System.currentTimeMillis()).commit()
        // The largest Int is stored, so no app version number can be greater than it.
        app.getSharedPreferences("myapp", 0).edit().putInt("version_number", Int.MAX_VALUE).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", "$saved/").commit()
    }

    @After
    fun tearDown() {
        // Reset after every test because the flag is static and would otherwise carry a granted
        // reward into the next test.
        MobileAds.grantNextReward = false
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    private fun pager(main: MainActivity) = main.findViewById<ViewPager>(R.id.viewPager)
    /**
     * getItem returns the adapter's fragment at index i: 0 holds images and 1 videos.
     */
    private fun tab(main: MainActivity, i: Int) = (pager(main).adapter as TabPagerAdapter).getItem(i) as LegacyStatusFragment
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Runs the drawer item through its menu directly, without opening the drawer.
     */
    private fun drawer(main: MainActivity, item: Int) = main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)

    @Test
    fun tabsListTheRecentStatusesOfTheirKind() {
        // Ages are in seconds: b.png at 10 s and new.jpg at 60 s are recent, old.jpg at 27 hours
        // is not, and v.mp4 belongs to the video tab.
        LegacyStatuses.add("new.jpg", age = 60); LegacyStatuses.add("b.png", age = 10)
        LegacyStatuses.add("old.jpg", age = 27 * 3600); LegacyStatuses.add("v.mp4")
        val main = main()
        idleUntil { tab(main, 0).myLegacyAdapter?.itemCount == 2 }
        // Images, Videos, Social Downloader and (remote config's default) Games
        assertEquals(4, pager(main).adapter!!.count)
        // Newest first: b.png, 10 s old, comes before new.jpg, 60 s old, and old.jpg is excluded
        // by age.
        assertEquals(listOf("b.png", "new.jpg"), tab(main, 0).myLegacyAdapter!!.statusList.map { File(it).name })
        pager(main).currentItem = 1
        // The video tab fills only after it is selected, so the test waits after switching.
        idleUntil { tab(main, 1).myLegacyAdapter?.itemCount == 1 }
        assertEquals("v.mp4", File(tab(main, 1).myLegacyAdapter!!.statusList[0]).name)
    }

    @Test
    fun theRemoteConfigCanTakeTheGamesTabAway() {
        // A local HTTP server on a free port answers every path with a config that turns the games
        // tab off and keeps the menu entry.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = """{"gamezop":[{"is_gamezop_completely_removed":false,"is_gamezop_tab_enabled":false,"is_gamezop_menu_enabled":true}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The system property points the config fetch at this server. Clearing the stored config
        // also removes last_fetched_time, so a fetch starts.
        System.setProperty("remote_config.url", "http://127.0.0.1:${server.address.port}/")
        app.getSharedPreferences("appRemoteConfig", 0).edit().clear().commit()
        try {
            val main = main()
            // The tab is removed after the fetch, so the count drops from 4 to 3 asynchronously.
            idleUntil { pager(main).adapter!!.count == 3 }
            assertEquals(3, pager(main).adapter!!.count)
            val strip = main.findViewById<TabLayout>(R.id.tabLayout)
            // Every remaining tab keeps its icon, and selecting one must leave the fetched flag
            // false.
            assertTrue((0..2).all { strip.getTabAt(it)!!.icon != null })
            strip.getTabAt(1)!!.select()
            assertFalse(app.getSharedPreferences("appRemoteConfig", 0).getBoolean("is_gamezop_tab_enabled", true))
        } finally {
            System.clearProperty("remote_config.url"); server.stop(0)
        }
    }

    @Test
    fun aRefusedConfigFetchIsReportedOnce() {
        // Nothing listens on loopback port 9, so the connection is refused and exactly one
        // onFailed call must follow.
        System.setProperty("remote_config.url", "http://127.0.0.1:9/")
        app.getSharedPreferences("appRemoteConfig", 0).edit().clear().commit()
        try {
            val failures = ArrayList<Exception>()
            val config = RemoteConfig(main())
            config.addListener(object : RemoteConfig.RemoteConfigListener {
                override fun onSuccess(isTabEnabled: Boolean, isMenuEnabled: Boolean) {}
                override fun onFailed(exception: Exception) { failures += exception }
            })
            // The test waits until the returned job completes, then counts the failures the
            // listener collected.
            val job = config.fetchAndActivate()
            idleUntil { job.isCompleted }
            assertEquals(1, failures.size)
        } finally {
            System.clearProperty("remote_config.url")
        }
    }

    @Test
    fun theParallelSpaceWaitShowsNothingOnAClosedScreen() {
        // Only set up, not made visible, then destroyed while the progress dialog for that drawer
        // item is showing.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        drawer(screen.get(), R.id.ps)
        val progress = ShadowDialog.getLatestDialog()
        screen.destroy()
        // idleUntil with false always runs the full ten seconds so delayed work can run, and no
        // new dialog may appear after destroy.
        idleUntil { false }
        assertEquals(progress, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aRemovedTabGivesItsPlaceToTheNextOne() {
        val main = main()
        val tabs = pager(main).adapter as TabPagerAdapter
        val social = tabs.getItem(2)
        // Removing the videos tab at index 1 moves the social tab into place 1, and selecting that
        // place must resume it.
        tabs.removeFragment(1)
        pager(main).currentItem = 1
        idleUntil { social.isResumed }
        assertTrue(social.isResumed)
    }

    @Test
    fun rateOnTheSavedSnackbarWithoutAStoreSaysSo() {
        val main = main()
        // Shows the snackbar directly. The helper then taps its rate action with no store to open
        // the link.
        tab(main, 0).showSavedSnackbar("Status Saved! :)")
        assertEquals("PlayStore not Installed or is Disabled!", LegacyStatuses.tapSnackbarActionWithoutAStore(main))
    }

    @Test
    fun tapOpensTheViewerAndMultiSelectSavesSharesAndDeletes() {
        LegacyStatuses.add("a.jpg", age = 30); LegacyStatuses.add("b.jpg", age = 20); LegacyStatuses.add("c.jpg", age = 10)
        val main = main()
        val grid = tab(main, 0)
        idleUntil { grid.myLegacyAdapter?.itemCount == 3 }
        val list = grid.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Child 1 is b.jpg, the second newest. The viewer gets position 1 and all three paths.
        list.getChildAt(1).performClick()
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals("com.brarelix.saveit.activities.viewers.ImageViewerActivity", viewer.component!!.className)
        assertEquals(1, viewer.getIntExtra("position", -1))
        assertEquals(3, viewer.getStringArrayListExtra("statusArrayList")!!.size)

        // A long click starts the action mode. The callback is built anew over the same fragment
        // to drive its menu items.
        list.getChildAt(0).performLongClick()
        val mode = grid.actionMode!!
        val actions = MultiSelectionCallback(grid)
        // chk_unchk selects all three items.
        actions.onActionItemClicked(mode, RoboMenuItem(R.id.chk_unchk))
        assertEquals(3, grid.myLegacyAdapter!!.selectedItemCount)
        actions.onActionItemClicked(mode, RoboMenuItem(R.id.share))
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // Download copies all three selected files into saved, and the copying finishes on another
        // thread.
        actions.onActionItemClicked(mode, RoboMenuItem(R.id.download))
        idleUntil { saved.list()?.size == 3 }
        assertEquals(3, saved.list()!!.size)

        // Child 2 is a.jpg, the oldest. Confirming delete removes it from disk and from the
        // adapter and ends the action mode.
        list.getChildAt(2).performLongClick()
        actions.onActionItemClicked(grid.actionMode!!, RoboMenuItem(R.id.delete))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { grid.myLegacyAdapter!!.itemCount == 2 }
        assertFalse(File(Constants.path, "a.jpg").exists())
        assertNull(grid.actionMode)
    }

    @Test
    fun businessStatusesAreLockedUntilARewardedAdIsWatchedToTheEnd() {
        val main = main()
        // Three rounds of the business lock: a purchase answered as unpaid, an ad closed early,
        // and a rewarded ad. Only the last opens OtherStatuses, with type business and isRewarded
        // true.
        drawer(main, R.id.business)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()  // Purchase: billing answers unpaid
        idleUntil { false }
        assertNull(shadowOf(main).nextStartedActivity)
        drawer(main, R.id.business)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()  // Watch Ad, closed before its end
        idleUntil { false }
        assertNull(shadowOf(main).nextStartedActivity)
        // Setting this flag lets the next rewarded ad end with its reward granted.
        MobileAds.grantNextReward = true
        drawer(main, R.id.business)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { false }
        val others = shadowOf(main).nextStartedActivity
        assertEquals(OtherStatuses::class.java.name, others.component!!.className)
        assertEquals("business", others.getStringExtra("type"))
        assertTrue(others.getBooleanExtra("isRewarded", false))
    }

    @Test
    fun backStepsToTheFirstTabThenAsksToExit() {
        val main = main()
        // Waits out startup work before the back presses.
        idleUntil { false }
        pager(main).currentItem = 2
        // Back from tab 2 steps to tab 1, not straight to tab 0.
        main.onBackPressed()
        assertEquals(1, pager(main).currentItem)
        pager(main).currentItem = 0
        main.onBackPressed()  // the exit interstitial, then the dialog
        // The dialog appears only after the interstitial, so the test waits until it is showing.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // the exit banner loaded, so the question is the title above it
        assertEquals("Sure to Exit?", dialog().findViewById<android.widget.TextView>(R.id.alertTitle)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()  // Exit
        idleUntil { main.isFinishing }
        assertTrue(main.isFinishing)
    }
}
