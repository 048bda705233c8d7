/*
 * Shows a notification for either an app update or new stickers, using a title and message passed
 * in as input data. The Boolean input "isUpdateApp" decides both the activity the notification
 * opens and the channel it is posted on. If either text is missing or empty, nothing is shown. The
 * worker returns success in every case.
 */
package com.brarelix.saveit.work_manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.SplashActivity
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import com.brarelix.saveit.utils.extensions.accentColor
import com.brarelix.saveit.utils.extensions.systemService

/**
 * Shows a notification about new stickers or an app update
 */
class NewStickerOrUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val title = inputData.getString("title") ?: ""
        val message = inputData.getString("message") ?: ""
        // A missing key becomes "" through the elvis fallback, so an absent title or message skips
        // the notification just as an empty one does.
        if (title.isNotEmpty() && message.isNotEmpty()) {
            val msgTitle = inputData.getString("title") ?: ""
            val msgBody = inputData.getString("message") ?: ""

            val notifManager = (applicationContext.systemService("notification") as NotificationManager)

            // An update opens SplashActivity; otherwise the notification opens
            // MoreStickersActivity.
            val intent =
                Intent(applicationContext, if (isUpdateApp()) SplashActivity::class.java
                else MoreStickersActivity::class.java)

            if (isUpdateApp()) {
                intent.putExtra("from_push_notif", true)
            } else {
                intent.putExtra("from_push_notif", true)
            }

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT
            )

            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder =
                NotificationCompat.Builder(applicationContext, if (isUpdateApp()) "1975" else "46987")
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(msgTitle)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msgBody))
                    .setContentText(msgBody)
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setContentIntent(pendingIntent)
                    .setColor(applicationContext.accentColor)
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(
                        if (isUpdateApp()) "1975" else "46987",
                        if (isUpdateApp()) "New Update Channel" else "New Stickers Channel",
                        NotificationManager.IMPORTANCE_HIGH
                    )

                notifManager.createNotificationChannel(channel)
            }

            // The fixed ID 0 means each new notification replaces the previous one from this
            // worker.
            notifManager.notify(0, builder.build())
        }

        return Result.success()
    }

    /**
     * If the key is absent or holds a non-Boolean value, the safe cast yields null and the result
     * falls back to false.
     */
    fun isUpdateApp(): Boolean = inputData.keyValueMap["isUpdateApp"] as? Boolean ?: false
}
