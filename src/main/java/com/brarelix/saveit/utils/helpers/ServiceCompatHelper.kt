/*
 * Starts the notification service by binding to it, and falls back to a direct or foreground start
 * if binding throws. A lifecycle observer keeps a shared visibility flag, setting it on start or
 * resume and clearing it on pause or stop.
 */
package com.brarelix.saveit.utils.helpers

import analytics.EventLogger
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brarelix.saveit.rs.services.NotificationService
import connection.NotificationServiceConnection

object ServiceCompatHelper {

  /**
   * Shared mutable flag written only by lifecycleObserver; it stays false until that observer is
   * added to a lifecycle.
   */
  var isForeground = false

  val lifecycleObserver = object : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
      isForeground = true
    }

    override fun onStart(owner: LifecycleOwner) {
      isForeground = true
    }

    override fun onPause(owner: LifecycleOwner) {
      isForeground = false
    }

    override fun onStop(owner: LifecycleOwner) {
      isForeground = false
    }
  }

  fun startService(context: Context) {
    val intent = Intent(context, NotificationService::class.java)

    // From API 26 the service is started as a foreground service, so the platform expects it to
    // call startForeground soon after.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(context, intent)
    } else {
      context.startService(intent)
    }

    EventLogger.logEvent("misc", "action", "service_compat_enabled")
  }

  fun startServiceWithCompatibility(context: Context) {
    val appContext = context.applicationContext

    // BIND_AUTO_CREATE creates the service if it is not running, and the application context ties
    // the binding to the app rather than the caller.
    try {
      appContext.bindService(
        Intent(appContext, NotificationService::class.java),
        NotificationServiceConnection(appContext),
        Context.BIND_AUTO_CREATE
      )
    } catch (e: Exception) {
      // Only the caught exception's message is recorded, wrapped in a new Exception, before the
      // fallback start.
      FirebaseCrashlytics.getInstance().recordException(Exception("Non fatal error caught in startServiceWithCompatibility, Stack: ${e.message}"))
      startService(appContext)
    }
  }
}
