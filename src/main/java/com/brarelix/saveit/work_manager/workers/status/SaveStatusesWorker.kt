/*
 * Saves a batch of statuses one at a time in a background worker. performWork walks the request's
 * list in order and passes each StatusAction, its index and the total to saveStatuses.
 * saveStatuses stores the item through StatusFileSaver as a STATUS, appends the outcome to the
 * shared statusList and refreshes the notification from createForegroundInfo. After the loop,
 * unless the work was stopped, a summary notification counts the true entries in statusList.
 */
package com.brarelix.saveit.work_manager.workers.status

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.brarelix.saveit.R
import com.brarelix.saveit.work_manager.workers.base.BaseStatusWorker
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import unnamed.Android
import unnamed.Logger
import unnamed.StatusAction
import unnamed.StatusFileSaver
import unnamed.StatusRequest
import unnamed.StatusType

class SaveStatusesWorker(context: Context, parameters: WorkerParameters) :
    BaseStatusWorker(context, parameters) {

    override fun shouldRunInForeground(): Boolean = true

    override fun createForegroundInfo(count: Int, totalStatuses: Int): ForegroundInfo {
        // The index is zero-based, so after the second of five items (count 1) the text reads
        // "Saved 2 of 5".
        val progress = count + 1
        val content = if (totalStatuses == 0) "Starting to save statuses"
        else "Saved %s of %2s selected statuses.".format(progress, totalStatuses)

        // create notification
        val notification = NotificationCompat.Builder(applicationContext, "StatusesDefaultNotificationChannel")
            .apply {
                setContentTitle("Saving Statuses")
                setContentText(content)
                setStyle(NotificationCompat.BigTextStyle().bigText(content))
                setOngoing(true)
                setOnlyAlertOnce(true)
                setSmallIcon(R.drawable.notif)
                setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setProgress(totalStatuses, progress, true)
            }.build()

        // The notification id and service type follow the same pattern as in the delete worker:
        // the work id's high bits as an Int, short service on API 34 and up, data sync on 29 to
        // 33, and 0 below.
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
                    saveStatuses(this@SaveStatusesWorker, index, totalStatuses, statusAction)
                }
            }
        } catch (e: Exception) {
            // Cancellation while suspended lands here too and ends the remaining items; the
            // isStopped check then skips the summary.
            Logger.error(e)
        }
        if (!isStopped) showStatusNotification("Statuses Saved", "Saved ${statusList.count { it == true }} of $totalStatuses selected statuses")
    }

    companion object {
        private suspend fun saveStatuses(
            currentWorker: SaveStatusesWorker,
            count: Int,
            totalStatuses: Int,
            statusAction: StatusAction?
        ) {
            val context = currentWorker.applicationContext

            // try to save the statuses
            val isSaved = if (statusAction == null) false
            else try {
                StatusFileSaver.saveStatus(context, statusAction, StatusType.STATUS)
                true
            } catch (e: Exception) {
                Logger.warn(e.message)
                false
            }

            // Add it to statusList
            currentWorker.statusList.add(isSaved)

            // Each item, saved or not, advances the progress notification.
            currentWorker.setForegroundSafely(currentWorker.createForegroundInfo(count, totalStatuses))

            delay(25L)
        }
    }

}
