/*
 * Checks the suggestion receiver against a notification posted under id 901. With "dismiss", the
 * receiver writes recommendations=false and clears the notification. With "install", it starts an
 * activity on the given URL without touching that preference. An intent with no mode leaves the
 * notification in place.
 */
package com.brarelix.saveit.receivers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSuggestionReceiverTest {
    /**
     * The receiver, the notification manager and the default preferences all use this application
     * context, so each assertion reads the same state the receiver wrote.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    private fun postSuggestion() {
        // Any channel and icon will do, because the tests count the posted notifications and never
        // look up this id.
        manager.notify(901, NotificationCompat.Builder(context, "c").setSmallIcon(android.R.drawable.ic_input_add).build())
    }

    @Test
    fun notInterestedTurnsRecommendationsOffAndClearsTheNotification() {
        postSuggestion()
        AppSuggestionReceiver().onReceive(context, Intent().putExtra("mode", "dismiss"))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recommendations", true))
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun installOpensTheUrlAndWithoutModeNothingHappens() {
        postSuggestion()
        AppSuggestionReceiver().onReceive(context, Intent())
        // An intent without a "mode" extra must change nothing, so the one posted notification is
        // still counted.
        assertEquals(1, shadowOf(manager).size())
        AppSuggestionReceiver().onReceive(context, Intent().putExtra("mode", "install").putExtra("url", "market://details?id=x"))
        assertEquals("market://details?id=x", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // The install path leaves the recommendations key absent; it does not write true.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).all["recommendations"])
        assertEquals(0, shadowOf(manager).size())
    }
}
