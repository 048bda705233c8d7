/*
 * Runs SaveStatusesWorker and DeleteStatusesWorker on statuses in StatusesFolder and checks the
 * files, the foreground progress notices and the finish notices. getForegroundInfo and doWork are
 * suspend calls, driven with runBlocking outside WorkManager. The exception is the cancel test,
 * which enqueues real work so that its cancel action has a request to cancel. Every test starts
 * with a.jpg and b.mp4 in the folder.
 */
package com.brarelix.saveit.work_manager.workers.status

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.brarelix.saveit.StatusesFolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatusWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder where copies are expected when no "storage" preference is set.
     */
    private val saved = File(Environment.getExternalStorageDirectory(), "StorySaver")

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Registered up front so that notices posted on this channel id find an existing channel.
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("StatusesDefaultNotificationChannel", "Statuses", NotificationManager.IMPORTANCE_DEFAULT)
        )
        StatusesFolder.grant()
        // The save test expects each copy to hold its own file name's bytes.
        StatusesFolder.add("a.jpg", 20)
        StatusesFolder.add("b.mp4", 10)
    }

    /** The work input MediaFragment gives: the path of a file holding one status URI a line. */
    private fun input(vararg names: String) = workDataOf("statuses" to File.createTempFile("statuses", null, app.cacheDir)
        .apply { writeText(names.joinToString("\n") { StatusesFolder.uri(it).toString() }) }.path)

    /**
     * Each call writes a fresh URI file in the cache directory. Passing its path instead of the
     * URIs keeps the Data under WorkManager's 10240-byte limit however many statuses are chosen.
     */
    private inline fun <reified W : ListenableWorker> worker(vararg names: String) =
        TestListenableWorkerBuilder<W>(app).setInputData(input(*names)).build()

    /**
     * Takes the last posted notification as the finish notice.
     */
    private fun doneNotification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()

    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun bulkSaveCopiesEachStatusIntoTheSaveFolderInTheForeground() {
        val worker = worker<SaveStatusesWorker>("a.jpg", "b.mp4")
        // getForegroundInfo is a suspend function, so runBlocking drives it on the test thread.
        val foreground = runBlocking { worker.getForegroundInfo() }
        val declared = app.packageManager.getServiceInfo(ComponentName(app, SystemForegroundService::class.java), 0)
        // Passes when every type bit the worker asks for is declared on SystemForegroundService.
        // For example, a request of 1 against a declared 1 gives 1 and 1 = 1, while a declared 0
        // gives 0 and fails.
        assertEquals(foreground.foregroundServiceType, declared.foregroundServiceType and foreground.foregroundServiceType)
        val progress = foreground.notification
        assertEquals("Starting to save statuses", progress.text)
        // The ongoing flag keeps the progress notice from being swiped away while the save runs.
        assertTrue(progress.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // doWork runs directly, so copying has finished when it returns.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertArrayEquals("a.jpg".toByteArray(), File(saved, "a.jpg").readBytes())
        assertArrayEquals("b.mp4".toByteArray(), File(saved, "b.mp4").readBytes())
        assertEquals("Statuses Saved", doneNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Saved 2 of 2 selected statuses", doneNotification().text)
    }

    @Test
    fun aSaveFolderThatCannotBeWrittenCountsTheStatusAsNotSaved() {
        // A plain file sits where the save folder's parent should be, so no folder can be created
        // under it.
        val notAFolder = File(app.filesDir, "plain-file").apply { writeText("x") }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", File(notAFolder, "saved").path).commit()
        // The worker still answers success. The failed copy shows only as 0 of 1 in the finish
        // notice.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker<SaveStatusesWorker>("a.jpg").doWork() })
        assertFalse(File(notAFolder, "saved").exists())
        assertEquals("Saved 0 of 1 selected statuses", doneNotification().text)
    }

    @Test
    fun bulkDeleteRemovesTheStatusesAndOffersCancel() {
        val worker = worker<DeleteStatusesWorker>("a.jpg", "b.mp4")
        val progress = runBlocking { worker.getForegroundInfo() }.notification
        assertEquals("Cancel Delete", progress.actions.single().title)

        runBlocking { worker.doWork() }
        assertFalse(File(StatusesFolder.dir, "a.jpg").exists())
        assertFalse(File(StatusesFolder.dir, "b.mp4").exists())
        assertEquals("Deleted 2 of 2 selected statuses", doneNotification().text)
    }

    @Test
    fun cancelDeleteCancelsTheWork() {
        val input = input("a.jpg")
        // The one-hour delay keeps WorkManager from running the deletion before the cancel
        // arrives.
        val request = OneTimeWorkRequest.Builder(DeleteStatusesWorker::class.java).setInputData(input)
            .setInitialDelay(1, TimeUnit.HOURS).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request).result.get()

        // A second instance built with the enqueued request's id, so its cancel action targets
        // that request.
        val worker = TestListenableWorkerBuilder<DeleteStatusesWorker>(app).setId(request.id).setInputData(input).build()
        // Sending the action's PendingIntent only records a service start in Robolectric. The next
        // lines take that recorded intent and deliver it to SystemForegroundService by hand.
        runBlocking { worker.getForegroundInfo() }.notification.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val cancel = shadowOf(app).nextStartedService
        // startCommand passes flags 0 and start id 1, handing the cancel intent to the service.
        Robolectric.buildService(SystemForegroundService::class.java, cancel).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // The request ends CANCELLED, and a.jpg still exists because no deletion ever ran.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(request.id).get().state)
        assertTrue(File(StatusesFolder.dir, "a.jpg").exists())
    }
}
