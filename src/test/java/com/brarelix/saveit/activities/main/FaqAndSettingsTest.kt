/*
 * Covers the middle version's FAQ and settings screens, with storage granted before each test.
 * Dialog answers come from the latest AlertDialog, and mail intents are unwrapped from the
 * chooser's EXTRA_INTENT. The FAQ tests check an answer card, the feedback form's empty check and
 * mail body, and the log of recent status types. The settings test follows notify, storage and
 * dark through service starts, the stored preference, the snackbar and a theme change.
 */
package com.brarelix.saveit.activities.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.services.NotificationService
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaqAndSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = LegacyStatuses.grant()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Throws on a null pointer if the next started activity has no EXTRA_INTENT, so each call
     * expects a chooser to have been started.
     */
    private fun chooser(activity: Activity) = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun faqCardsAnswerAndTheFeedbackFormMailsOnlyAMessage() {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().visible().get()
        faq.findViewById<android.view.View>(R.id.card0).performClick()
        assertEquals("Just Pull the Screen to Refresh :)", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        faq.findViewById<android.view.View>(R.id.card6).performClick()
        val form = dialog()
        // A click with an empty field keeps the dialog open and sets an error on the input layout.
        // Only the second click, after text is set, sends the mail.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Feedback is Empty", form.findViewById<TextInputLayout>(R.id.inputLayout)!!.error.toString())
        form.findViewById<TextInputEditText>(R.id.message)!!.setText("Hello")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val mail = chooser(faq)
        assertEquals("support@statusapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // The body must end with two line breaks and then the message, so the typed text comes
        // last whatever precedes it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n\nHello"))
    }

    @Test
    fun sendLogAttachesTheEncryptedExtensionsOfRecentStatuses() {
        // Three recent statuses plus one thirty hours old, which must be left out of the log.
        LegacyStatuses.add("a.jpg"); LegacyStatuses.add("b.jpg"); LegacyStatuses.add("c.mp4"); LegacyStatuses.add("old.png", age = 30 * 3600)
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().visible().get()
        faq.findViewById<android.view.View>(R.id.card3).performClick()
        // The negative button sends the log. That work finishes off the main thread, so the test
        // waits until an activity has been started.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { shadowOf(faq).peekNextStartedActivity() != null }
        val mail = chooser(faq)
        // a.jpg and b.jpg give one jpg line and c.mp4 one mp4 line, while old.png is too old,
        // giving two lines.
        assertEquals(2, File(faq.externalCacheDir, "log.txt").readLines().size)  // jpg and mp4, each once
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.endsWith("log.txt"))
    }

    @Test
    fun settingsHostTheirFragmentAndReportThroughASnackbar() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().visible().get()
        // The activity hosts only the preference screen, found at index 0.
        val fragment = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        val notify = fragment.findPreference<CheckBoxPreference>("notify")!!
        val autoSave = fragment.findPreference<CheckBoxPreference>("auto_save")!!
        // One click on notify starts NotificationService from the activity and leaves auto_save
        // disabled.
        notify.performClick()
        assertEquals(NotificationService::class.java.name, shadowOf(settings).nextStartedService.component!!.className)
        assertFalse(autoSave.isEnabled)

        // Any existing folder can serve as the pick; its path comes back with a trailing slash in
        // the storage preference.
        val folder = File(app.cacheDir, "picked").apply { mkdirs() }
        fragment.findPreference<androidx.preference.Preference>("storage")!!.performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        assertEquals("$folder/", PreferenceManager.getDefaultSharedPreferences(app).getString("storage", null))
        // The snackbar is posted, so the main looper is idled before its text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Directory Saved", settings.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // Toggling dark finishes this screen and opens ThemeActivity.
        fragment.findPreference<CheckBoxPreference>("dark")!!.performClick()
        assertTrue(settings.isFinishing)
        assertEquals(ThemeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
