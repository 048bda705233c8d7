/*
 * Exercises the background side: the status-watching foreground service, the boot receiver's work
 * scheduling and the push message handler. Each test runs on a WorkManager with a synchronous
 * executor. Each test also points ActivityHelper.preferences at this run's preferences, so static
 * state left by an earlier test's application cannot leak in. Notifications are read through the
 * shadow manager: title and text come from the extras, and the tap target comes from the shadowed
 * PendingIntent.
 */
package com.brarelix.saveit.rs

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.rs.receivers.BootReceiver
import com.brarelix.saveit.rs.services.NotificationService
import com.brarelix.saveit.rs.services.push.FirebasePushService
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.updater.AppUpdaterNoticeActivity
import com.google.firebase.messaging.RemoteMessage
import unnamed.ActivityHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value, so each read takes the shadow of the current
     * manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // The synchronous executor makes enqueued work visible to getWorkInfosForUniqueWork at
        // once, with no waiting on background threads.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ActivityHelper.preferences = prefs // the process-wide preferences of an earlier test's app otherwise
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private val Notification.tapIntent get() = shadowOf(contentIntent).savedIntent

    @Test
    fun aNewStatusGivesItsNotificationAndWithAutoSaveTheSavedCopy() {
        val folder = StatusesFolder.grant()
        prefs.edit().putBoolean("auto_save", true).commit()
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1).get()
        // The service goes foreground under id 101, which is separate from ids 1 and 2 checked
        // below.
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)

        // written beside the folder, then moved in whole, so the watcher never sees a half-written file
        val incoming = File(folder.parentFile, "incoming").apply { mkdirs() }
        File(incoming, "new.mp4").apply { writeText("video") }.renameTo(File(folder, "new.mp4"))
        // Waits up to 100 rounds of 50 ms, about five seconds, for notification 1, the auto-save
        // notice. Each round idles the main looper, because the watcher's results are posted back
        // to it. Once the notice is present, the remaining rounds do nothing.
        repeat(100) {
            if (notifications.getNotification(1) == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // Notification 2 is the new-status notice, and for the .mp4 file its text names a video
        // status.
        val status = notifications.getNotification(2)
        assertEquals("Status Saver", status.title)
        assertEquals("You have a New Video Status", status.text)
        assertEquals(MainActivity::class.java.name, status.tapIntent.component!!.className)
        assertEquals("normal", status.tapIntent.getStringExtra("type"))
        assertEquals(Notification.FLAG_AUTO_CANCEL, status.flags and Notification.FLAG_AUTO_CANCEL)
        assertEquals("New Status Saved (Auto Save)", notifications.getNotification(1).text)
        // Auto-save copies the bytes unchanged into StorySaver under external storage.
        assertArrayEquals("video".toByteArray(), File(Environment.getExternalStorageDirectory(), "StorySaver/new.mp4").readBytes())
    }

    @Test
    fun aBootSchedulesTheWorkAndFromAndroid11DoesNotStartTheWatcher() {
        prefs.edit().putBoolean("notify", true).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val work = WorkManager.getInstance(app)
        // Each unique work name must have exactly one enqueued entry; single() fails if boot
        // scheduled a name twice or not at all.
        for (name in listOf("EngagementWorker", "ManagedUpdateWorker", "PullNotificationsWorker", "CacheCleanupWorker", "SystemListenerWorker", "AdPreloadWorker", "AppOpenAdWorker")) {
            assertEquals(name, WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
        // A null next started service shows that the boot path started no watcher service at the
        // SDK level this test runs on.
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun push(vararg pairs: Pair<String, String>) {
        // Each pair becomes a string entry of the bundle that the RemoteMessage is built from.
        val bundle = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
        // Each push gets a fresh service instance, so nothing is carried between messages except
        // the notifications and preferences it writes.
        Robolectric.buildService(FirebasePushService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun aPushWithTitleAndBodyPostsItsNotificationAndStoresItsFlag() {
        push("msg_title" to "New Stickers", "msg_body" to "Cats are here", "useCloudGlobalDataStore" to "true", "google.sent_time" to "1")
        val stickers = notifications.allNotifications.single()
        assertEquals("New Stickers", stickers.title)
        assertEquals("Cats are here", stickers.text)
        assertEquals(MainActivity::class.java.name, stickers.tapIntent.component!!.className)
        assertTrue(stickers.tapIntent.getBooleanExtra("is_stickers_notif", false))
        // The "useCloudGlobalDataStore" value from the payload is stored as a boolean preference.
        assertTrue(prefs.getBoolean("useCloudGlobalDataStore", false))

        push("msg_title" to "Update ready", "msg_body" to "Faster saving")
        val update = notifications.allNotifications.first { it.title == "Update ready" }
        // Which screen a tap opens depends on the payload: the stickers message carries
        // is_stickers_notif into MainActivity, while this one opens the updater notice.
        assertEquals(AppUpdaterNoticeActivity::class.java.name, update.tapIntent.component!!.className)

        push("msg_title" to "No body")
        // A message with a title but no body posts nothing, so the count stays at the two
        // notifications from the earlier pushes.
        assertEquals(2, notifications.size())
    }
}
