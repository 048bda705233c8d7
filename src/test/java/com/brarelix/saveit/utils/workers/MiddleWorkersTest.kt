/*
 * Runs ComeBackWorker and SuggestionsWorker and checks the notifications they post through
 * Robolectric's NotificationManager shadow. The come-back test shifts the default time zone so the
 * run happens at local midday. It then fakes a four-hour absence in the "comeBack" preferences and
 * follows the notice's tap through ComeBackReceiver to MainActivity. Every test starts from a test
 * WorkManager whose synchronous executor has finished any runnable work by the time its queries
 * are read.
 */
package com.brarelix.saveit.utils.workers

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.receivers.ComeBackReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MiddleWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A missing title reads as the string "null" instead of throwing, because Kotlin's toString
     * accepts a null receiver.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * Calls doWork on the test thread and fails the test unless the worker answers success. The
     * single-thread executor is only handed to the worker as its background executor.
     */
    private inline fun <reified W : androidx.work.Worker> run() =
        assertEquals(ListenableWorker.Result.success(), TestWorkerBuilder.from(app, W::class.java, Executors.newSingleThreadExecutor()).build().doWork())

    /**
     * Counts every WorkInfo under the "comeBack" unique name, whatever its state.
     */
    private fun comeBackQueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("comeBack").get().size

    @Test
    fun comeBackNotifiesAfterThreeHoursAwayAndItsTapOpensTheApp() {
        // The saved zone is restored in finally so later tests see the real default. The offset is
        // 12 minus the UTC hour: at 15 UTC it gives GMT-3, so local time reads 12. UTC hours 0 to
        // 23 map to GMT+12 down to GMT-11.
        val zone = TimeZone.getDefault()
        // midday wherever the test runs (the worker notifies only from 10 to 22 o'clock)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))
        try {
            // With an empty process list, getRunningAppProcesses does not show the app as running.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
            ComeBackWorker.appInit(app)
            // Before any absence is faked, this run posts nothing but leaves one "comeBack" run
            // queued.
            run<ComeBackWorker>()
            assertNull(notifications.getNotification(90188))
            assertEquals(1, comeBackQueued())

            // Stores a last-seen time four hours back, past the three-hour threshold in the test's
            // name. commit writes synchronously, so the worker reads the new value.
            app.getSharedPreferences("comeBack", 0).edit().putLong("key", System.currentTimeMillis() - 4 * 3600_000L).commit()
            run<ComeBackWorker>()
            val notice = notifications.getNotification(90188)
            assertEquals("New Statuses!", notice.title)
            // The tap is simulated by handing the intent wrapped in the notice's PendingIntent
            // straight to ComeBackReceiver.
            ComeBackReceiver().onReceive(app, shadowOf(notice.contentIntent).savedIntent)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // Equality means exactly these two flags are set and no others.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.flags)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun comeBackRunAsItsUniqueWorkQueuesTheNextRun() {
        ComeBackWorker.appInit(app)
        WorkManager.getInstance(app).enqueueUniqueWork("comeBack", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ComeBackWorker>().build())
        val states = WorkManager.getInstance(app).getWorkInfosForUniqueWork("comeBack").get().map { it.state }
        // Sorting by enum order puts ENQUEUED before SUCCEEDED whatever order the query returns.
        // The test expects one finished run plus one queued run that has not run yet.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.SUCCEEDED), states.sorted())
    }

    @Test
    fun suggestionsNotifyAnAppUntilTurnedOff() {
        run<SuggestionsWorker>()
        val suggestion = notifications.getNotification(901)
        assert(suggestion.title.startsWith("Suggestion: "))
        assertEquals(listOf("Disable", "Install"), suggestion.actions.map { it.title.toString() })
        // The Disable action carries mode "settings" in the intent that its PendingIntent wraps.
        assertEquals("settings", shadowOf(suggestion.actions[0].actionIntent).savedIntent.getStringExtra("mode"))

        // Clearing the first notice lets the final assertNull show that the second run, with
        // "recommendations" off, posted nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recommendations", false).commit()
        run<SuggestionsWorker>()
        assertNull(notifications.getNotification(901))
    }
}
