/*
 * Checks that AppUpdaterNoticeActivity shows update_message from the managedAppUpdater preferences
 * in the updateMessage view and hides that view when nothing is stored. It also checks that the
 * update button opens the app's store listing when no in-app update is offered. Each test stores a
 * persisted tree URI before the build, as the other screen tests do.
 */
package com.brarelix.saveit.ui.activities.updater

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brarelix.saveit.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.preferences

@RunWith(RobolectricTestRunner::class)
class AppUpdaterNoticeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Preferences are read during setup, so tests must write them before calling this.
     */
    private fun notice() = Robolectric.buildActivity(AppUpdaterNoticeActivity::class.java).setup().get()

    @Test
    fun showsTheStoredMessageAndUpdateOpensTheStoreListing() {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        preferences(app, "managedAppUpdater").edit().putString("update_message", "Faster saving").apply()
        val notice = notice()
        assertEquals("App Update", notice.supportActionBar!!.title)
        assertEquals("Faster saving", notice.findViewById<TextView>(R.id.updateMessage).text.toString())
        // After the click, the looper is drained so the answer that no in-app update is available
        // arrives, and the screen then falls back to the store listing.
        notice.findViewById<View>(R.id.appUpdateButton).performClick()
        shadowOf(Looper.getMainLooper()).idle() // Play answers: no in-app update
        assertEquals("market://details?id=com.brarelix.saveit", shadowOf(notice).nextStartedActivity.dataString)
    }

    @Test
    fun withoutAMessageTheLineIsHidden() {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        // With no update_message stored, the message view must be GONE.
        assertEquals(View.GONE, notice().findViewById<View>(R.id.updateMessage).visibility)
    }
}
