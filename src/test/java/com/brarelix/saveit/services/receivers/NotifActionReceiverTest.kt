/*
 * Posts a notification under id 489610298 and passes that id to the receiver in "notifID". The
 * receiver must cancel it and then open the store listing of this app's own package.
 */
package com.brarelix.saveit.services.receivers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.brarelix.saveit.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifActionReceiverTest {

    @Test
    fun tapClearsTheNotificationAndOpensTheStoreListing() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(489610298, NotificationCompat.Builder(app, "2222").setSmallIcon(R.drawable.notif).build())
        NotifActionReceiver().onReceive(app, Intent(app, NotifActionReceiver::class.java).putExtra("notifID", 489610298))
        assertEquals(0, shadowOf(manager).size())
        // The market URL is built from app.packageName, so the check follows whatever application
        // id the test build runs under.
        assertEquals("market://details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
    }
}
