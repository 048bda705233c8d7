/*
 * Posts a "come back" reminder notification that opens MainActivity, but only when a stored
 * preference allows it and the app is not in the foreground. doWork reads the flag from shared
 * preferences and builds an Intent and a PendingIntent for MainActivity. On Oreo and later it
 * registers the notification channel, then builds and posts the notification. It returns success
 * whether or not anything was shown, so the worker's result never reports a skipped reminder.
 */
package com.brarelix.saveit.work_manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkerParameters
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.utils.extensions.accentColor
import com.brarelix.saveit.utils.extensions.isAppInForeground
import com.brarelix.saveit.utils.extensions.systemService
import com.brarelix.saveit.work_manager.base.BaseWorker

/**
 * Tries to bring back the user via Notification
 */
class ComeBackNotification(appContext: Context, workerParams: WorkerParameters) :
    BaseWorker(appContext, workerParams) {

    override fun doWork(): Result {
        val mSharedPref = applicationContext.getSharedPreferences("appSideWorkManager", Context.MODE_PRIVATE)
        // Defaults to true when the key was never written, so the reminder shows unless false has
        // been stored under this key.
        val shouldShowNotif = mSharedPref.getBoolean("shouldShowComebackNotif", true)

        if (shouldShowNotif) {
            if (!applicationContext.isAppInForeground()) {
                // The current time in milliseconds, truncated to Int, gives each run its own ID,
                // so a new reminder is added beside earlier ones rather than replacing them.
                val notificationID = System.currentTimeMillis().toInt()

                // Channel
                val channelID = "3467"
                val channelName = "New Statuses"

                val builder = NotificationCompat.Builder(applicationContext, channelID)
                val manager = NotificationManagerCompat.from(applicationContext)

                // Intent
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.apply {
                    // NEW_TASK together with CLEAR_TASK clears any existing task and starts
                    // MainActivity as its fresh root. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
                    // this launch out of the back stack and the recents list.
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("isFromNotif", true)
                }

                // A time-based request code gives each run its own PendingIntent, and
                // FLAG_UPDATE_CURRENT makes the current extras apply.
                val pendingIntent =
                    PendingIntent.getActivity(
                        applicationContext, System.currentTimeMillis().toInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )

                // Channel Setup for Android [Oreo]
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val importance = NotificationManager.IMPORTANCE_HIGH

                    // On Oreo and later a notification is only shown if its channel exists, so the
                    // channel is created before notify below; calling this again for the same ID
                    // leaves the existing channel's importance unchanged.
                    NotificationChannel(channelID, channelName, importance)
                        .apply {
                            enableVibration(true)
                            (applicationContext.systemService("notification") as NotificationManager)
                                .createNotificationChannel(this)
                        }
                }

                // Notification Builder
                builder.apply {
                    setContentTitle("Hey! Come Back!")
                    setContentText("There might be New Statuses!")
                    setContentIntent(pendingIntent)
                    setSmallIcon(R.drawable.notif)
                    setShowWhen(true)
                    setAutoCancel(true)
                    // Pattern in milliseconds: 0 delay, 100 on, 100 off, 100 on. On Oreo and later
                    // the channel's vibration setting applies instead.
                    setVibrate(longArrayOf(0L, 100L, 100L, 100L))
                    color = applicationContext.accentColor
                }

                val notification = builder.build().apply {
                    // OR-ing keeps flags already set by the builder, such as auto-cancel.
                    flags = flags or Notification.FLAG_ONLY_ALERT_ONCE // Alert only once
                }

                // Send Notification
                manager.notify(notificationID, notification)
            }
        }

        // Success!
        return Result.success()
    }
}
