/*
 * Cancels the notification whose id arrives in the intent's "notifId" extra; an intent without
 * that extra cancels id 0.
 */
package com.brarelix.saveit.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/** Tap on an auto-save notification: dismisses that notification (extra notifId). */
class AutoSaveDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notifId", 0))
    }
}
