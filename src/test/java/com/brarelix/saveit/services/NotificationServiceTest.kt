/*
 * Runs the notification service against Constants.path, with auto-save on and the storage folder
 * set inside the cache directory, and then drops a video into the watched folder. It checks the
 * three notifications involved: the foreground notice, the new-status notice under id 2 and the
 * auto-save notice under id 3. It then hands the auto-save notice's own tap intent to
 * AutoSaveDismissReceiver to show that the tap only removes it, and ends by destroying the
 * service.
 */
package com.brarelix.saveit.services

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.receivers.AutoSaveDismissReceiver
import com.brarelix.saveit.utils.constants.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aNewVideoStatusIsNotifiedAndAutoSaved() {
        val saved = File(app.cacheDir, "auto")
        File(Constants.path).mkdirs()
        // The "storage" value ends with a slash so that it works as a directory prefix; the saved
        // copy is then found as the only file in that folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_save", true).putString("storage", "$saved/").commit()
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1).get()
        assertEquals("You will be Notified of New Statuses.", shadowOf(service).lastForegroundNotification.text)

        // written beside the folder, then moved in whole, so the watcher never sees a half-written file
        val incoming = File(File(Constants.path).parentFile, "incoming").apply { mkdirs() }
        File(incoming, "new.mp4").apply { writeText("new.mp4") }.renameTo(File(Constants.path, "new.mp4"))
        // Polls for id 3, the auto-save notice, up to 100 times at 50 ms, idling the main looper
        // between checks; once the notice exists, every later round is skipped.
        repeat(100) {
            if (notifications.getNotification(3) == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        }
        val status = notifications.getNotification(2)
        assertEquals("New Video Status, Refresh Now!", status.text)
        assertEquals(Notification.FLAG_AUTO_CANCEL, status.flags and Notification.FLAG_AUTO_CANCEL)
        assertEquals(MainActivity::class.java.name, shadowOf(status.contentIntent).savedIntent.component!!.className)
        assertEquals("New Status Saved (Auto Save)", notifications.getNotification(3).text)
        // The file's text is its own name, so reading "new.mp4" back shows that the saved copy
        // holds the moved file's content.
        assertEquals("new.mp4", saved.listFiles()!!.single().readText())

        // tapping the auto-save notice only dismisses it
        AutoSaveDismissReceiver().onReceive(app, shadowOf(notifications.getNotification(3).contentIntent).savedIntent)
        assertNull(notifications.getNotification(3))
        service.onDestroy()
    }
}
