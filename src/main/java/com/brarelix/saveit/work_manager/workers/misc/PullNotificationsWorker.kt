/*
 * Polls a remote JSON feed and shows a notification only when the feed's id differs from the one
 * stored in the app's default preferences. doWork fetches and parses the object, reads id, title
 * and message, compares the id with the stored one, and then calls saveId so the same notice is
 * not shown twice.
 */
package com.brarelix.saveit.work_manager.workers.misc

import android.content.Context
import android.content.SharedPreferences

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.brarelix.saveit.utils.extensions.parseJsonObject

import org.json.JSONObject

import unnamed.createAndShowNotification
import unnamed.getResponseBlocking

class PullNotificationsWorker(
	context: Context,
	parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    private val notificationContext by lazy { applicationContext }
    private val sharedPrefs: SharedPreferences by lazy {
        notificationContext.getSharedPreferences(
            "${notificationContext.packageName}_preferences",
            Context.MODE_PRIVATE
        )
    }
    /**
     * The stored id is read once and cached for this worker instance, so saveId does not change it
     * during the same run.
     */
    private val savedId: String by lazy { sharedPrefs.getString("savedIdForPullNotifications", "") ?: "" }
    private val notificationsUrl = "https://updates.example/notifs/notifications.json"

    override suspend fun doWork(): Result {
        // If the response cannot be parsed into a JSON object, the work is reported as failed.
        val notificationObject = fetchNotifications() ?: return Result.failure()

        val id = notificationObject.optString("id", "") ?: ""
        val title = notificationObject.optString("title", "") ?: ""
        val message = notificationObject.optString("message", "") ?: ""

        // With no stored id, the current id is only recorded and nothing is shown.
        if (savedId.isEmpty()) {
            saveId(id)
        } else if (savedId != id) {
            // The prefix checks ignore case, so a title like "update ready" sets isForUpdate.
            val isForUpdate = title.startsWith("Update", true)
            val isForStickers = title.startsWith("Stickers", true)

            // Create and show the notification.
            notificationContext.run {
                createAndShowNotification(
                    title,
                    message,
                    isForUpdate,
                    isForStickers
                )

                saveId(id)
            }

        }
        return Result.success()
    }

    private suspend fun fetchNotifications(): JSONObject? {
        val responseString = withContext(Dispatchers.IO) { notificationContext.getResponseBlocking(notificationsUrl) }
        val notificationJson = responseString.parseJsonObject()

        return notificationJson
    }

    private fun saveId(idToSave: String) {
        val editor = sharedPrefs.edit()
        with(editor) {
            putString("savedIdForPullNotifications", idToSave)
            apply()
        }
    }
}
