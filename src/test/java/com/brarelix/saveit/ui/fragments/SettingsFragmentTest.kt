/*
 * Hosts the settings fragment in a bare AppCompat activity and checks its preferences directly.
 * The fragment is added with commitNow in the field initializer, so its preferences exist before
 * any test reads them, and pref fails fast through !! when a key is missing. One test follows the
 * storage preference from its default summary through the folder picker to the saved path. The
 * other expects notifications to disable auto save and start the notification service, feedback to
 * open a mail chooser and the changelog to open a dialog.
 */
package com.brarelix.saveit.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fragment = SettingsFragment().also {
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    private fun <T : Preference> pref(key: String) = fragment.findPreference<T>(key)!!

    @Test
    fun showsTheVersionAndThePickedFolderBecomesTheSaveFolder() {
        assertEquals("Version: 4.25.44", pref<Preference>("about").summary)
        val storage = pref<Preference>("storage")
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/", storage.summary)

        storage.performClick()
        val picker = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // A tree URI for primary:Pictures/Saved is expected to map to the external storage root
        // plus Pictures/Saved with a trailing slash, as <root>/Pictures/Saved/, both in the
        // storage preference and in its summary.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Saved")
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/Saved").path + "/"
        assertEquals(saved, PreferenceManager.getDefaultSharedPreferences(app).getString("storage", null))
        assertEquals(saved, storage.summary)
    }

    @Test
    fun notificationsTurnAutoSaveOffAndMailAndWhatsNewOpen() {
        val autoSave = pref<CheckBoxPreference>("auto_save")
        assertTrue(autoSave.isEnabled)
        pref<CheckBoxPreference>("notify").performClick()
        assertFalse(autoSave.isEnabled)
        assertEquals("com.brarelix.saveit.rs.services.NotificationService", shadowOf(app).nextStartedService.component!!.className)

        pref<Preference>("mail").performClick()
        // Feedback goes through a chooser, so the mail intent is read from EXTRA_INTENT.
        val mail = shadowOf(host).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("mailto:support@statusapp.example", mail.dataString)

        pref<Preference>("changelog").performClick()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
