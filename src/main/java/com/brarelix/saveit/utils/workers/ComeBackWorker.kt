/*
 * Reminds the user to come back to the app with a notification, using a chain of WorkManager jobs
 * run one hour apart. appInit stores a baseline time. Each run compares the current time with that
 * baseline. Once three hours or more have passed, it notifies, but only between 10:00 and 22:59
 * local time and only while the app is not in the foreground. Every run queues the next one an
 * hour later unless the "useOurApp" setting is off, which ends the chain. Only appInit moves the
 * baseline, so after three hours every eligible hourly run notifies again.
 */
package com.brarelix.saveit.utils.workers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.receivers.ComeBackReceiver
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.getWorkManager
import com.brarelix.saveit.utils.extensions.isAppInForeground
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ComeBackWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

  private fun getSavedTime(): Long {
    val pref = applicationContext.getSharedPreferences("comeBack", Context.MODE_PRIVATE)
    // This is 0 when appInit has never run, which makes the difference huge, so the first run
    // already passes the three-hour check.
    return pref.getLong("key", 0L)
  }

  private fun isSettingEnabled(): Boolean {
    // The default is true, so the chain keeps running until the user turns the setting off.
    return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("useOurApp", true)
  }

  private fun isAppInForeground(): Boolean {
    return applicationContext.isAppInForeground()
  }

  private fun isCorrectTime(): Boolean {
    var isCorrectHour = true
    try {
      val calendar = Calendar.getInstance()
      val hour = calendar.get(Calendar.HOUR_OF_DAY)
      Log.d("StatusSaver", "Hour of the Day: $hour ")

      // The range 10..22 on the 24-hour clock is inclusive, so 22:45 passes and 23:05 does not. If
      // reading the calendar throws, the default of true is kept.
      isCorrectHour = (10 <= hour) && (22 >= hour)

    } catch (ignored: Exception) {
    }

    return isCorrectHour
  }

  override fun doWork(): Result {
    /* 1. Captures the Last Saved Time */
    val lastSavedTime = getSavedTime()

    /* 2. Fetches Current Time */
    val currentTime = System.currentTimeMillis()

    /* 3. Computes the Difference in those Times */
    val differenceTime = currentTime - lastSavedTime

    /* 4. Defines the set Limit */
    val limitsIn = 3L
    // 3 hours is 10,800,000 ms.
    val waitFor = TimeUnit.HOURS.toMillis(limitsIn)

    Log.d(
      "StatusSaver",
      "Difference in Hours: ${TimeUnit.MILLISECONDS.toHours(differenceTime)}, " +
              "Hour of the Day: ${isCorrectTime()}, is " +
              "App Foreground:${isAppInForeground()}"
    )

    /* 5. Finds if the difference is >= Limit or Nope! */
    when {
      // With a baseline of 09:00, a run at 12:00 gives exactly 3 h and qualifies, while a run at
      // 11:59 does not. Every branch calls fireAnotherShot, so the chain goes on whatever the
      // outcome.
      differenceTime >= waitFor -> {
        if (isCorrectTime() && !isAppInForeground()) {
          showNotification()
          fireAnotherShot()
        } else fireAnotherShot()
      }
      else -> fireAnotherShot()
    }

    return Result.success()
  }

  private fun showNotification() {
    val notificationManager = NotificationManagerCompat.from(applicationContext)
    val builder = NotificationCompat.Builder(applicationContext, "235499")
    // Tapping sends a broadcast to ComeBackReceiver rather than opening an activity. The request
    // code is the current time truncated to Int, so it varies from call to call.
    val pendingIntent =
      PendingIntent.getBroadcast(
        applicationContext,
        System.currentTimeMillis().toInt(),
        Intent(applicationContext, ComeBackReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT
      )

    // Channels exist only from Android O. Creating the same channel id again on each run keeps the
    // existing channel instead of failing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_HIGH
      val notificationChannel = NotificationChannel("235499", "App Notification", importance)
      notificationChannel.enableVibration(true)
      val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(notificationChannel)
    }

    builder.setContentTitle("New Statuses!")
      .setContentText("Click to see if you have any new statuses.")
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.notif)
      .setShowWhen(true)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVibrate(longArrayOf(0L, 100L, 100L, 100L))
      .setColor(applicationContext.getPrimaryColor())

    val notification = builder.build()
    // With FLAG_ONLY_ALERT_ONCE and the fixed id 90188, a later reminder replaces one still
    // showing without sounding or vibrating again.
    notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
    notificationManager.notify(90188, notification)
    // The event is logged only when a notification is actually posted.
    logFirebaseEvent()
  }

  private fun logFirebaseEvent() {
    val bundle = Bundle()
    bundle.putString("event_type", "user_notified")
    val firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
    firebaseAnalytics.logEvent("user_attention", bundle)
  }

  private fun fireAnotherShot() {
    if (isSettingEnabled()) {
      val workRequest =
        OneTimeWorkRequestBuilder<ComeBackWorker>()
          .setInitialDelay(1, TimeUnit.HOURS).build()
      // Appended to the "comeBack" work, which this run still belongs to (KEEP would drop it),
      // so it starts once this run has finished.
      applicationContext.getWorkManager().enqueueUniqueWork(
        "comeBack", ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest
      )
    }
  }

  companion object {
    /**
     * Each call restarts the three-hour wait, because doWork measures from this stored time.
     */
    fun appInit(context: Context) {
      val pref = context.getSharedPreferences("comeBack", Context.MODE_PRIVATE)
      pref.edit().putLong("key", System.currentTimeMillis()).apply()
    }
  }
}
