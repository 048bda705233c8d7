/*
 * Exercises the app's workers one at a time, mostly through TestListenableWorkerBuilder, and
 * checks their visible effects: posted notifications, stored preferences, listener rebind
 * requests, ad state and cleared caches. Workers that fetch JSON are pointed at a local HttpServer
 * through the "updates.endpoint" system property. serve starts that server, and tearDown stops it
 * and clears the property, so each test begins with no server. Before any worker runs, setUp also
 * gives ActivityHelper the default shared preferences.
 */
package com.brarelix.saveit.work_manager

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.brarelix.saveit.R
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.rs.services.SystemListener
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import com.brarelix.saveit.ui.activities.updater.AppUpdaterNoticeActivity
import com.brarelix.saveit.work_manager.workers.EngagementWorker
import com.brarelix.saveit.work_manager.workers.SystemListenerWorker
import com.brarelix.saveit.work_manager.workers.ads.AdPreloadWorker
import com.brarelix.saveit.work_manager.workers.ads.AppOpenAdWorker
import com.brarelix.saveit.work_manager.workers.misc.CacheCleanupWorker
import com.brarelix.saveit.work_manager.workers.misc.ManagedUpdateWorker
import com.brarelix.saveit.work_manager.workers.misc.PullNotificationsWorker
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNotificationListenerService
import unnamed.ActivityHelper
import unnamed.CacheManager
import unnamed.preferences
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkersTest {
    /**
     * The cast fails unless the test application is a BaseApp. The ad tests need its
     * getAppOpenAdInstance.
     */
    private val app = RuntimeEnvironment.getApplication() as BaseApp
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.tapIntent get() = shadowOf(contentIntent).savedIntent
    /**
     * Set by serve and stopped in tearDown. It stays null in tests that serve nothing, which the
     * safe call in tearDown allows for.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ActivityHelper.preferences = PreferenceManager.getDefaultSharedPreferences(app)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty("updates.endpoint")
    }

    /**
     * Starts the worker with the given pairs as input and blocks on its future, returning the
     * Result for the test to check. workDataOf throws IllegalArgumentException for a value type
     * that Data cannot hold.
     */
    private inline fun <reified W : ListenableWorker> run(vararg input: Pair<String, Any?>) =
        TestListenableWorkerBuilder<W>(app).setInputData(workDataOf(*input)).build().startWork().get()

    /** Serves what [json] gives at [path] from this machine, in place of the workers' host. */
    private fun serve(path: String, json: () -> String) {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The json lambda runs on every request, so a test can change the values it captures
            // between worker runs without restarting the server.
            createContext(path) { exchange ->
                val body = json().toByteArray()
                // The declared length is the byte count, which differs from the string length once
                // the JSON holds non-ASCII text.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The address is read after start, so the URL carries the port that was actually bound.
        System.setProperty("updates.endpoint", "http://127.0.0.1:${server!!.address.port}")
    }

    private fun idle() = repeat(2) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aHigherManagedVersionStoresTheMessageTheUpdateNoticeShows() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so a connectivity check before the
        // fetch sees a connection.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // The run with this code succeeds but stores no update message. After the code is raised
        // to 42545, the next run sets hasUpdate and the notice shows the served message.
        var versionCode = 42544
        serve("/updater/status_saver.json") { """{"latest_version_code": $versionCode, "custom_update_message": "Faster saving"}""" }
        assertEquals(ListenableWorker.Result.success(), run<ManagedUpdateWorker>())
        assertFalse(preferences(app, "managedAppUpdater").contains("update_message"))

        versionCode = 42545
        run<ManagedUpdateWorker>()
        assertTrue(preferences(app, "managedAppUpdater").getBoolean("hasUpdate", false))
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        val notice = Robolectric.buildActivity(AppUpdaterNoticeActivity::class.java).setup().get()
        assertEquals("Faster saving", notice.findViewById<TextView>(R.id.updateMessage).text.toString())
    }

    @Test
    fun aPulledNotificationIsShownOncePerIdAfterTheFirstRun() {
        // The two runs with id 7 post nothing. After the id changes to 8, two more runs post
        // exactly one notice, so a repeated id is never shown twice.
        var id = "7"
        serve("/notifs/notifications.json") { """{"id": "$id", "title": "Stickers are here", "message": "New packs"}""" }
        run<PullNotificationsWorker>()
        run<PullNotificationsWorker>()
        assertEquals(0, notifications.size())

        id = "8"
        run<PullNotificationsWorker>()
        run<PullNotificationsWorker>()
        val shown = notifications.allNotifications.single()
        assertEquals("Stickers are here", shown.title)
        assertTrue(shown.tapIntent.getBooleanExtra("is_stickers_notif", false))

        // With the server stopped the fetch cannot connect, and the worker answers failure.
        server!!.stop(0)
        assertEquals(ListenableWorker.Result.failure(), run<PullNotificationsWorker>())
    }

    @Test
    fun anImmediateEngagementPostsTheComeBackReminderWhileTheAppIsInTheBackground() {
        // An empty process list leaves the app out of the running processes, so it counts as being
        // in the background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        assertEquals(ListenableWorker.Result.success(), run<EngagementWorker>("isImmediate" to true))
        assertEquals("Hey! Come Back!", notifications.allNotifications.single().title)
    }

    @Test
    fun aStickersNoticeOpensTheCatalogue() {
        // With isUpdateApp false, the notice goes out under id 0 on channel 46987, and its tap
        // leads to MoreStickersActivity.
        run<NewStickerOrUpdateWorker>("title" to "New Stickers", "message" to "Cats", "isUpdateApp" to false)
        val notice = notifications.getNotification(0)
        assertEquals("46987", notice.channelId)
        assertEquals(MoreStickersActivity::class.java.name, notice.tapIntent.component!!.className)
    }

    @Test
    fun theListenerWorkerAsksOnlyAGrantedDisconnectedListenerToRebind() {
        // No listener is enabled yet, so the worker asks for no rebind.
        run<SystemListenerWorker>()
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount())
        val listener = ComponentName(app, SystemListener::class.java).flattenToString()
        // Listing SystemListener in the secure setting makes it granted while it is still
        // disconnected. That is the case that earns a rebind request.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        run<SystemListenerWorker>()
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())

        // The rebind count is cumulative within the test. Once onListenerConnected has run, a
        // further worker run leaves the count at 1.
        val connected = Robolectric.buildService(SystemListener::class.java).create()
        connected.get().onListenerConnected()
        assertTrue(SystemListener.isActive)
        run<SystemListenerWorker>()
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        // Destroying the service clears both isActive and isListenerConnected.
        connected.destroy()
        assertFalse(SystemListener.isActive || SystemListener.isListenerConnected)
    }

    @Test
    fun theAdPreloadWorkerLoadsTheAppOpenAd() {
        // Draining the main looper twice before the checks lets callbacks posted there by the load
        // run first.
        run<AdPreloadWorker>()
        idle()
        assertTrue(app.getAppOpenAdInstance().isLoaded())
        assertTrue(ActivityHelper.getPreferences().getBoolean("hadFirstRunWithRelevantDelay", false))
    }

    @Test
    fun theAppOpenAdWorkerLoadsTheSplashAd() {
        run<AppOpenAdWorker>()
        idle()
        assertTrue(app.getAppOpenAdInstance().isAdAvailable())
    }

    @Test
    fun theCacheCleanupDropsBothCaches() {
        // Filled lists and a true ready flag make each reset visible. The worker must null both
        // caches and clear the flag.
        CacheManager.primaryCache = listOf("a")
        CacheManager.secondaryCache = listOf("b")
        CacheManager.secondaryCacheReady = true
        run<CacheCleanupWorker>()
        assertNull(CacheManager.primaryCache)
        assertNull(CacheManager.secondaryCache)
        assertFalse(CacheManager.secondaryCacheReady)
    }
}
