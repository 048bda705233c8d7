/*
 * Checks the two buttons of UpdateActivity. Each tap finishes the activity. The update button
 * starts a view of the store's details page for the app's package. The not-now button starts
 * MainActivity.
 */
package com.brarelix.saveit.utils.update_helper

import android.view.View
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.utils.update_helper.activity.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    /**
     * Builds a fresh UpdateActivity for each tap, clicks the button with the given id, and returns
     * the activity so its shadow can report the activity it started.
     */
    private fun tap(button: Int) = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        .also { it.findViewById<View>(button).performClick(); assertTrue(it.isFinishing) }

    @Test
    fun updateOpensTheStorePageAndNotNowTheMainScreen() {
        LegacyStatuses.grant()
        assertEquals("market://details?id=com.brarelix.saveit", shadowOf(tap(R.id.update)).nextStartedActivity.dataString)
        assertEquals(MainActivity::class.java.name, shadowOf(tap(R.id.not_now)).nextStartedActivity.component!!.className)
    }
}
