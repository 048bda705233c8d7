package com.brarelix.saveit.work_manager.workers.base

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.await

import com.brarelix.saveit.R

import kotlinx.coroutines.coroutineScope

import unnamed.Data

/**
 * A BaseStatusWorker class which contain the common implementations for Status Saving
 *
 * @param [context] Context for WorkManager
 * @param [parameters] WorkerParameters
 */
@SuppressLint("RestrictedApi")
abstract class BaseStatusWorker(
    context: Context,
    parameters: WorkerParameters
): CoroutineWorker(context, parameters) {

    /**
     * The application context is used so that a stored reference cannot keep this worker's context
     * alive.
     */
    protected val context: Context
        get() = applicationContext

    /**
     * Whether this Worker should run in Foreground or not.
     */
    protected abstract fun shouldRunInForeground(): Boolean

    /**
     * The actual status saving done here.
     *
     * @param data Input Data
     */
    protected abstract suspend fun performWork(data: Data)

    /**
     * Creates the [ForegroundInfo] used while this Worker runs in foreground.
     *
     * @param [count] Zero-based index of the status being handled
     * @param [totalStatuses] Number of statuses in the request
     */
    protected abstract fun createForegroundInfo(count: Int, totalStatuses: Int): ForegroundInfo

    protected val notificationBuilder by lazy {
        NotificationCompat.Builder(context)
    }

    // Opens the app when the notification is tapped.
    private val contentIntent: PendingIntent by lazy {
        val launchIntent = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName) ?: Intent()
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent slot.
        // If the package has no launch intent, an empty Intent is used instead.
        PendingIntent.getActivity(
            applicationContext,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    protected val statusList = ArrayList<Any>()
    /**
     * Must be assigned before doWork runs, or reading it throws.
     */
    lateinit var mData: Data
    protected var lastStatus: Int = -1

    override suspend fun doWork(): Result = coroutineScope {
        if (!::mData.isInitialized) mData = Data(inputData)
        if (shouldRunInForeground()) setForegroundSafely(createForegroundInfo(0, 0))
        performWork(mData)
        Result.success()
    }

    /**
     * WorkManager calls this when it needs foreground info for the worker. The count and total
     * passed are always 0.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo(0, 0)
    }

    /**
     * Shows the Status Saved / Downloaded notification.
     *
     * @param [title] The title of the notification
     * @param [message] The content message of the notification
     * (eg. Downloaded 8 Images from WhatsApp)
     */
    internal fun showStatusNotification(
        title: String,
        message: String
    ) {
        // On Android 8.0 and later, the notification is shown only if a channel with this id
        // exists.
        val notification = NotificationCompat.Builder(context, "StatusesDefaultNotificationChannel")
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.notif)
            .build()

        // The id is the current time truncated to Int, so each call usually adds a new
        // notification. Two calls within the same millisecond share an id, and the later one
        // replaces the earlier.
        NotificationManagerCompat.from(context)
            .notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * Sets the foreground info and waits until it is applied.
     *
     *  @param [foregroundInfo] ForegroundInfo
     */
    protected suspend fun setForegroundSafely(
        foregroundInfo: ForegroundInfo
    ) {
        // Suspends until WorkManager has applied the foreground state.
        @Suppress("BlockingMethodInNonblockingContext")
        setForegroundAsync(foregroundInfo).await()
    }

    companion object
}
