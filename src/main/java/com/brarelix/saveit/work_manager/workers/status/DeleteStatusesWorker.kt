/*
 * Deletes a batch of statuses one at a time in a background worker. performWork walks the
 * request's StatusAction list in order and hands each item, its index and the total to
 * deleteStatuses. That method runs the item's operation, appends true or false to the shared
 * statusList, and refreshes the notification built by createForegroundInfo. After the loop, unless
 * the work was stopped, a summary notification counts the true entries.
 */
package com.brarelix.saveit.work_manager.workers.status

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarelix.saveit.R
import com.brarelix.saveit.work_manager.workers.base.BaseStatusWorker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import unnamed.Android
import unnamed.Logger
import unnamed.StatusAction
import unnamed.StatusRequest

class DeleteStatusesWorker(context: Context, parameters: WorkerParameters) :
    BaseStatusWorker(context, parameters) {

    override fun shouldRunInForeground(): Boolean = false

    override fun createForegroundInfo(count: Int, totalStatuses: Int): ForegroundInfo {
        // count is a zero-based index, so it is shown one-based: index 0 of 3 items reads "Deleted
        // 1 of 3"; a zero total shows the starting text instead.
        val progress = count + 1
        val content = if (totalStatuses == 0) "Starting to delete statuses"
        else "Deleted %s of %2s selected statuses".format(progress, totalStatuses)

        // The action cancels this work request through WorkManager by its id.
        val cancelIntent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)

        // define cancel action
        val cancelAction = NotificationCompat.Action(R.drawable.close, "Cancel Delete", cancelIntent)

        // create notification
        val notification = NotificationCompat.Builder(applicationContext, "StatusesDefaultNotificationChannel")
            .apply {
                setContentTitle("Deleting Statuses")
                setContentText(content)
                setStyle(NotificationCompat.BigTextStyle().bigText(content))
                // With the indeterminate flag set, the bar animates without showing a filled
                // amount, so the counts appear only in the text.
                setProgress(totalStatuses, progress, true)
                setSmallIcon(R.drawable.notif)
                setOngoing(true)
                setOnlyAlertOnce(true)
                setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                setPriority(NotificationCompat.PRIORITY_LOW)
                addAction(cancelAction)
            }.build()

        // The id comes from the work id, so each update replaces the same notification; the
        // service type is short service from API 34, data sync on API 29 to 33, and 0 below.
        return ForegroundInfo(
            id.mostSignificantBits.toInt(), notification,
            if (Android.isAtLeast(29))
            if (Android.isAtLeast(34)) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else 0
        )
    }

    override suspend fun performWork(statusRequest: StatusRequest) {
        val totalStatuses = statusRequest.statuses.size

        try {
            coroutineScope {
                statusRequest.statuses.forEachIndexed { index, statusAction ->
                    deleteStatuses(this@DeleteStatusesWorker, index, totalStatuses, statusAction)
                }
            }
        } catch (e: Exception) {
            // Per-item failures are caught in deleteStatuses, so this catches anything else,
            // including coroutine cancellation, which is also an Exception.
            Logger.error(e)
        }
        if (!isStopped) showStatusNotification("Statuses Deleted", "Deleted ${statusList.count { it == true }} of $totalStatuses selected statuses")
    }

    companion object {
        private suspend fun deleteStatuses(
            currentWorker: DeleteStatusesWorker,
            count: Int,
            totalStatuses: Int,
            statusAction: StatusAction
        ) {
            val context = currentWorker.applicationContext

            // try to delete the statuses
            val isDeleted = try {
                // A null operation skips execute and the item still counts as deleted; a throw
                // from execute records false.
                statusAction.createOperation(context.applicationContext)?.execute()
                true
            } catch (e: Exception) {
                false
            }

            // add to statusList the result
            currentWorker.statusList.add(isDeleted)

            currentWorker.setForegroundSafely(currentWorker.createForegroundInfo(count, totalStatuses))

            // This cancellable pause gives a stop request a point between items to end the loop.
            delay(25L)
        }
    }
}
