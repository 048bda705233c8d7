/*
 * Exercises MainActivity's start-up, tabs, drawer, dialogs and back handling under Robolectric.
 * home() stores a persisted tree URI, grants POST_NOTIFICATIONS and drains the main looper after
 * setup, so posted work such as the promo dialog has already run. Tests then read views from
 * activityBinding and dialogs from the ShadowDialog registry. The last two tests skip home() so
 * that a missing folder or a missing notification grant sends start-up down its other branches.
 * Preferences are always written before the build because the activity reads them during setup.
 */
package com.brarelix.saveit.ui.activities.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.StorageHandlerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.NotificationPermission
import unnamed.preferences

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun home(): MainActivity {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://statuses/tree/x").apply()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Reads the AppCompat alert's title view; the !! fails the test outright if the dialog has no
     * title view.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun homeShowsFourTabsAndTheDrawer() {
        val main = home()
        val tabs = main.activityBinding.tabLayout
        assertEquals(listOf("Images", "Videos", "Stickers", "Tools"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertNotNull(tabs.getTabAt(0)!!.icon)
        // Only the Stickers tab at index 2 carries a badge, while the Tools tab at index 3 must
        // have none.
        assertNotNull(tabs.getTabAt(2)!!.badge)
        assertNull(tabs.getTabAt(3)!!.badge)
        assertEquals("Status & Stickers", main.supportActionBar!!.title)
        val menu = main.activityBinding.navigationView.menu
        assertTrue(menu.findItem(R.id.home).isChecked)
        assertNotNull(menu.findItem(R.id.rads))
    }

    @Test
    fun withNotificationsAlreadyGrantedTheFlagIsSet() {
        // The flag is cleared first, so the assertion proves that building the activity with the
        // permission already granted is what sets it.
        NotificationPermission.granted = false
        home()
        assertTrue(NotificationPermission.granted)
    }

    @Test
    fun aStickersNotificationTapOpensTheStickersTab() {
        val main = home()
        // Delivering the is_stickers_notif extra through onNewIntent must move the pager to page
        // 2, the Stickers tab.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, Intent().putExtra("is_stickers_notif", true))
        assertEquals(2, main.activityBinding.viewPager.currentItem)
    }

    @Test
    fun thePromoShowsUntilItIsAcknowledged() {
        home()
        val promo = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(promo.isShowing)
        promo.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A second home() builds a fresh activity. Exactly one MaterialDialog among all dialogs
        // ever shown means the acknowledged promo did not appear again.
        home()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is MaterialDialog })
    }

    @Test
    fun removedAdsDropTheRemoveAdsItemAndTheBanner() {
        // The purchase flag is written before the build because the activity reads it during setup
        // to drop the menu item and leave the ad container empty.
        preferences(app, "purchasesDataStore").edit().putBoolean("isAdRemoved", true).apply()
        val main = home()
        assertEquals(null, main.activityBinding.navigationView.menu.findItem(R.id.rads))
        assertEquals(0, main.activityBinding.adContainerViewHolder.childCount)
    }

    @Test
    fun backStepsToThePreviousTabThenAsksToExit() {
        val main = home()
        // Back from tab 2 must land on tab 1, one tab back rather than the first tab. Back from
        // tab 0 opens the exit dialog, whose negative button finishes the activity.
        main.activityBinding.viewPager.setCurrentItem(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, main.activityBinding.tabLayout.selectedTabPosition)
        main.activityBinding.viewPager.setCurrentItem(0, false)
        shadowOf(Looper.getMainLooper()).idle()
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sure to Exit?", title(dialog))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutAGrantedFolderItHandsOffToStorageAccess() {
        // No tree URI is stored here. generateSequence drains every started activity until
        // nextStartedActivity returns null, because StorageHandlerActivity need not be the first
        // one started.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), StorageHandlerActivity::class.java.name in started)
    }

    @Test
    fun android13AsksForNotificationsBeforeThePromo() {
        // Unlike home(), notifications are not granted, so the latest dialog is the notifications
        // prompt rather than the promo. Its positive button must issue a permission request with
        // code 900.
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://statuses/tree/x").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Notifications", title(dialog))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(900, shadowOf(main).lastRequestedPermission.requestCode)
    }
}
