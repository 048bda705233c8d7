package com.brarelix.saveit.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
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

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun showsTheVersionAndThePickedFolderBecomesTheSaveFolder() {
        assertEquals("Version: 4.25.44", pref<Preference>("about").summary)
        val storage = pref<Preference>("storage")
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/", storage.summary)

        storage.performClick()
        val picker = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Saved")
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/Saved").path + "/"
        assertEquals(saved, PreferenceManager.getDefaultSharedPreferences(app).getString("storage", null))
        assertEquals(saved, storage.summary)
    }

    @Test
    fun notificationsAndAutoSaveExcludeEachOtherAndStartOrStopTheService() {
        val notify = pref<CheckBoxPreference>("notify")
        val autoSave = pref<CheckBoxPreference>("auto_save")
        assertFalse(autoSave.isEnabled)

        notify.performClick()
        assertEquals("com.brarelix.saveit.rs.services.NotificationService", shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(autoSave.isEnabled)

        autoSave.performClick()
        assertTrue(autoSave.isChecked)
        assertFalse(notify.isEnabled)
        assertEquals("Disable 'Auto Save' first", notify.summary)
        assertEquals("com.brarelix.saveit.rs.services.NotificationService", shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun clearsTheCacheMailsFeedbackAndShowsWhatsNew() {
        File(app.cacheDir, "thumbs").mkdirs()
        File(app.cacheDir, "thumbs/a.jpg").writeText("a")
        pref<Preference>("clear_cache").performClick()
        idle()
        assertEquals(0, app.cacheDir.list()!!.size)

        pref<Preference>("mail").performClick()
        val mail = shadowOf(host).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("support@statusapp.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        pref<Preference>("changelog").performClick()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
