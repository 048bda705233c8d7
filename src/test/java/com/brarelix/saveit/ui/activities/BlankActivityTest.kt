/*
 * Checks that BlankActivity stays open after setup and finishes once AppEvents.updates receives an
 * AppUpdateInfo. A persisted tree URI is stored before the build, so the activity starts with a
 * folder already recorded. The update info is created by reflection and has no fields set, so only
 * the arrival of a value is what closes the screen.
 */
package com.brarelix.saveit.ui.activities

import com.google.android.play.core.appupdate.AppUpdateInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppEvents
import unnamed.preferences

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {
    @Test
    fun anUpdateEventRunsPlaysFlowAndCloses() {
        preferences(RuntimeEnvironment.getApplication(), "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        val blank = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        assertFalse(blank.isFinishing)
        // an update Play offers (the stand-in's info has no public constructor)
        AppEvents.updates.value = AppUpdateInfo::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        assertTrue(blank.isFinishing)
    }
}
