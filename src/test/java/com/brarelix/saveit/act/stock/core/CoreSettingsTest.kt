/*
 * Walks once through the core package's settings screen. The screen is hosted in the
 * content_wrapper container under an action bar titled Settings. auto_save starts disabled and is
 * enabled by a click on notify. Clearing the cache reports through a toast once background work
 * settles, and the mail preference opens the FAQ screen rather than a mail app.
 */
package com.brarelix.saveit.act.stock.core

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.ui.activities.main.FAQActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Version S's settings screen. */
@RunWith(RobolectricTestRunner::class)
class CoreSettingsTest {

    @Test
    fun notificationsExcludeAutoSaveCacheClearsAndFaqOpens() {
        XEnv.device()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The fragment sits in content_wrapper here, unlike the settings_fragment container of the
        // stock screen, so the lookup id must match this layout.
        val settings = screen.supportFragmentManager.findFragmentById(R.id.content_wrapper) as SettingsActivity.SettingsFragment
        assertEquals("Settings", screen.supportActionBar!!.title)
        val autoSave = settings.findPreference<CheckBoxPreference>("auto_save")!!
        assertFalse(autoSave.isEnabled)

        settings.findPreference<CheckBoxPreference>("notify")!!.performClick()
        assertTrue(autoSave.isEnabled)

        settings.findPreference<Preference>("clear_cache")!!.performClick()
        // The toast follows background work, so XEnv.settle waits for its exact text before the
        // assertion.
        XEnv.settle { ShadowToast.getTextOfLatestToast() == "Cache Cleared" }
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast())

        settings.findPreference<Preference>("mail")!!.performClick()
        assertEquals(FAQActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
