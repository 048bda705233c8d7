/*
 * Drives the settings screen through Robolectric. Each test builds the activity after
 * XEnv.device(), finds its preference fragment by the settings_fragment container id, and acts on
 * preferences by key. Results are read back from the shadow's started activities and services,
 * from the default shared preferences and from the snackbar text. The storage test returns a
 * folder URI through receiveResult, as the directory picker would. The toggle test relies on
 * notify starting checked, which keeps auto_save disabled until notify is cleared.
 */
package com.brarelix.saveit.act.stock

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.services.NotificationService
import com.brarelix.saveit.utils.filepicker.DirectoryPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XSettingsActivityTest {

    private lateinit var activity: SettingsActivity
    /**
     * A getter rather than a stored value, so it looks up the fragment of the current activity
     * each time and follows the new screen after a second open().
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsActivity.SettingsFragment
    /**
     * The !! makes a missing key throw here, so a renamed preference fails at the lookup rather
     * than at a later assertion.
     */
    private fun <T : Preference> pref(key: String): T = fragment.findPreference(key)!!
    private fun open() { XEnv.device(); activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
    /**
     * Idles through XEnv first so the posted snackbar is laid out before its text view is read.
     */
    private fun snack() = XEnv.idle().let { activity.findViewById<TextView>(R.id.snackbar_text).text.toString() }

    @Test
    fun storageFolderIsPickedAndKept() {
        open()
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/", pref<Preference>("storage").summary)
        pref<Preference>("storage").performClick()
        // The click must launch the picker for a result. The MODE extra must then be 1; the read
        // falls back to 0, so an absent extra fails the check.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DirectoryPickerActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(1, pick.intent.getIntExtra("nononsense.intent.MODE", 0))
        val dir = File(Environment.getExternalStorageDirectory(), "Saved").apply { mkdirs() }
        val uri = Uri.fromFile(dir)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The stored path gains a trailing slash: picking .../Saved stores .../Saved/, and the
        // summary shows the same string.
        assertEquals(dir.absolutePath + "/", PreferenceManager.getDefaultSharedPreferences(activity).getString("storage", null))
        assertEquals(dir.absolutePath + "/", pref<Preference>("storage").summary)
        assertEquals("Directory Saved", snack())
    }

    @Test
    fun themeAndDarkGoThroughTheThemeScreen() {
        open()
        // callChangeListener runs the listener without persisting the value. The screen must still
        // hand off to ChangingThemeActivity and finish itself.
        pref<ListPreference>("theme").callChangeListener("3")
        assertEquals(ChangingThemeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // Reopens because the first activity is finishing. The dark listener must return true,
        // accepting the change, and start the same theme screen.
        open()
        assertTrue(pref<CheckBoxPreference>("dark").callChangeListener(true))
        assertEquals(ChangingThemeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun notifyAndAutoSaveStartAndStopTheWatcher() {
        open()
        val notify = pref<CheckBoxPreference>("notify")
        val autoSave = pref<CheckBoxPreference>("auto_save")
        assertTrue(notify.isChecked)
        assertFalse(autoSave.isEnabled)
        // Clearing notify enables auto_save. Checking auto_save then starts NotificationService,
        // seen on the application rather than the activity.
        notify.performClick()
        assertFalse(notify.isChecked)
        assertTrue(autoSave.isEnabled)
        autoSave.performClick()
        assertEquals(NotificationService::class.java.name, shadowOf(XEnv.app).nextStartedService.component!!.className)
        assertTrue(autoSave.isChecked)
        // Checking notify again starts the service once more and also clears and disables
        // auto_save, so the two never stay on together.
        notify.performClick()
        assertEquals(NotificationService::class.java.name, shadowOf(XEnv.app).nextStartedService.component!!.className)
        assertFalse(autoSave.isChecked || autoSave.isEnabled)
    }

    @Test
    fun cacheChangelogAndAbout() {
        open()
        File(activity.cacheDir, "old.tmp").writeText("x")
        pref<Preference>("clear_cache").performClick()
        assertEquals("Cache will be Cleared", snack())
        // The cache is cleared after the snackbar appears, so the test waits through XEnv.settle
        // until the file is gone.
        XEnv.settle { !File(activity.cacheDir, "old.tmp").exists() }
        assertFalse(File(activity.cacheDir, "old.tmp").exists())
        pref<Preference>("changelog").performClick()
        assertEquals("Great", XEnv.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Version: 4.25.44", pref<Preference>("about").summary)
    }
}
