package com.brarelix.saveit.utils.helpers

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the settings screen does outside itself: the new-status service, the cache, the feedback mail. */
class SettingsHelper(private val context: Context) {
    /** rs.services.NotificationService, named while it is outside the build. */
    private fun serviceIntent() = Intent().setClassName(context, "com.brarelix.saveit.rs.services.NotificationService")

    fun startNotificationService() = ContextCompat.startForegroundService(context, serviceIntent())

    fun stopNotificationService() = context.stopService(serviceIntent())

    suspend fun clearCache() = withContext(Dispatchers.IO) {
        context.cacheDir.listFiles().orEmpty().forEach { it.deleteRecursively() }
    }

    /** A mail to support with the device's details as its text. */
    fun feedbackMail(): Intent = Intent(Intent.ACTION_SEND)
        .setType("message/rfc822")
        .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@statusapp.example"))
        .putExtra(Intent.EXTRA_SUBJECT, "Status Saver (Feedback)")
        .putExtra(Intent.EXTRA_TEXT, Feedback.buildDeviceUserInformation(context))
}
