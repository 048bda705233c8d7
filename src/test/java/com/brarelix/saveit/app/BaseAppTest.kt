/*
 * Checks that the test Application is BaseApp, that both notification channels are registered at
 * start, and that WorkManager is initialized only once the androidx-startup provider is created.
 */
package com.brarelix.saveit.app

import android.app.NotificationManager
import androidx.work.WorkManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseAppTest {
    @Test
    fun appStartRegistersTheChannelsAndRunsTheInitializers() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApp)
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("StatusesDefaultNotificationChannel"))
        assertNotNull(manager.getNotificationChannel("StatusesHighNotificationChannel"))

        // Robolectric creates a manifest provider on first use, a device before Application.onCreate
        assertFalse(WorkManager.isInitialized())
        // Acquiring and closing a client for the startup authority forces Robolectric to create
        // that provider, which runs the initializers.
        app.contentResolver.acquireContentProviderClient("com.brarelix.saveit.androidx-startup")!!.close()
        assertTrue(WorkManager.isInitialized())
    }
}
