/*
 * Builds the real settings activity and checks how its preferences change with the Android version
 * and static flags. settings seeds a persisted tree URI and the storage permission before every
 * build, and pref finds a preference through the fragment in settingsContainer. SDK_INT and
 * GdprConfig.gdprEnabled are static, so tests that change them rely on reset to restore them
 * afterwards, keeping later tests in the same JVM unaffected.
 */
package com.brarelix.saveit.ui.fragments.settings

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.GdprConfig
import unnamed.preferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(): SettingsActivity {
        // Written before the activity is built, so SettingsActivity always starts with a stored
        // tree URI and the write permission already granted.
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun <T : Preference> SettingsActivity.pref(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settingsContainer) as SettingsFragment).findPreference(key)!!

    @After
    fun reset() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        GdprConfig.gdprEnabled = false
    }

    @Test
    fun android11HidesTheSwitchesAndAboutShowsTheVersion() {
        val screen = settings()
        // Without an SDK override the runner's default level is expected to be Android 11 or
        // newer, where both switches are disabled and carry an explanatory summary.
        listOf("notify", "auto_save").map { screen.pref<CheckBoxPreference>(it) }.forEach {
            assertFalse(it.isEnabled)
            assertEquals("Not available on Android 11+.", it.summary)
        }
        assertEquals("Version: 4.25.44 (release)", screen.pref<Preference>("about").summary)
        assertFalse(screen.pref<Preference>("gdprPreferenceCategory").isVisible)
        // The category is checked on a freshly built screen after the flag is set, not on the one
        // built before it.
        GdprConfig.gdprEnabled = true
        assertTrue(settings().pref<Preference>("gdprPreferenceCategory").isVisible)
    }

    @Test
    fun belowAndroid11NotificationsAndAutoSaveExcludeEachOther() {
        // SDK 29 is below Android 11, so both switches are enabled and each one disables the other
        // while checked.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val screen = settings()
        val notify = screen.pref<CheckBoxPreference>("notify")
        val autoSave = screen.pref<CheckBoxPreference>("auto_save")
        notify.performClick()
        assertTrue(notify.isChecked)
        assertFalse(autoSave.isEnabled)
        assertEquals("com.brarelix.saveit.rs.services.NotificationService", shadowOf(app).nextStartedService.component!!.className)
        // Unchecking notify first frees auto save, which then disables notify in turn.
        notify.performClick()
        autoSave.performClick()
        assertTrue(autoSave.isChecked)
        assertFalse(notify.isEnabled)
    }

    @Test
    fun feedbackMailsAndClearCacheEmptiesTheCache() {
        val screen = settings()
        screen.pref<Preference>("mail").performClick()
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@statusapp.example", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Version: 4.25.44"))

        // A nested file checks that clearing reaches into subfolders; the main looper must run
        // before the deletion and the snackbar can be seen.
        val cached = File(app.cacheDir, "thumbs/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        screen.pref<Preference>("clear_cache").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cached.exists())
        assertEquals("Cache Cleared...", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
    }
}
