package com.brarelix.saveit.work_manager.workers.misc

import android.content.Context
import android.content.SharedPreferences

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.brarelix.saveit.utils.extensions.parseJsonObject

import unnamed.appVersionCode
import unnamed.getResponseBlocking
import unnamed.isNetworkAvailable
import unnamed.logError

/**
 * A WorkManager Worker Class to get the latest "VersionCode" &
 * "Update Message" from a managed json, so that we can show
 * "New Update" and "Update Message" Text to the user in our app.
 *
 * @param [context] The Context given by [CoroutineWorker]
 * @param [parameters] The WorkerParameters
 */
class ManagedUpdateWorker(
    context: Context,
    parameters: WorkerParameters
): CoroutineWorker(context, parameters) {

    private val updateUrl = "https://updates.example/updater/status_saver.json"
    private val sharedPrefs: SharedPreferences by lazy {
        // The file the update notice screen (AppUpdaterNoticeActivity) reads the message from.
        applicationContext.getSharedPreferences(
            "managedAppUpdater",
            Context.MODE_PRIVATE
        )
    }
    private val currentVersionCode: Long = appVersionCode.toLong()

    private val betaReleaseKey = "is_beta_release"
    private val versionCodeKey = "latest_version_code"
    private val updateMessageKey = "custom_update_message"

    /**
     * Always reports success, so WorkManager never retries. Network and parsing errors are only
     * logged.
     */
    override suspend fun doWork(): Result {
        withContext(Dispatchers.IO) { checkForUpdate() }
        return Result.success()
    }

    private suspend fun checkForUpdate() {
        try {
            // When offline, nothing is fetched or written.
            if (applicationContext.isNetworkAvailable()) {
                val responseString = withContext(Dispatchers.IO) { applicationContext.getResponseBlocking(updateUrl) }

                val jsonObject = responseString.parseJsonObject()
                // A null object or a missing key falls back to the current version code. That
                // makes hasUpdate false, so nothing is saved.
                val latestVersionCode = jsonObject?.optLong(versionCodeKey, currentVersionCode) ?: currentVersionCode
                val isBetaVersion = jsonObject?.optBoolean(betaReleaseKey, false) ?: false
                val updateMessage = jsonObject?.optString(updateMessageKey, "") ?: ""

                saveUpdateInfo(
                    latestVersionCode = latestVersionCode,
                    updateMessage = updateMessage,
                    isBetaVersion = isBetaVersion
                )
            }
        } catch (error: Exception) {
            logError(error)
        }
    }

    /**
     * Save the Update availability boolean, Update message, etc into
     * a shared preference.
     *
     * @param [latestVersionCode] The latest Version Code
     * @param [updateMessage] The message about the update
     * @param [isBetaVersion] Is this a current beta version.
     * If yes, then we won't show any update.
     */
    private fun saveUpdateInfo(
        latestVersionCode: Long,
        updateMessage: String,
        isBetaVersion: Boolean
    ) {
        // Strictly greater, so an equal or lower code writes nothing. For example, current 40 and
        // latest 41 means there is an update. Nothing here writes hasUpdate = false, so an earlier
        // true stays stored.
        val hasUpdate = latestVersionCode > currentVersionCode

        // Only show update if Full Release
        if (hasUpdate && isBetaVersion.not()) {
            val editor = sharedPrefs.edit()
            with(editor) {
                putBoolean("hasUpdate", true)
                putLong("save_time", System.currentTimeMillis())
                putLong("app_version", latestVersionCode)
                putString("update_message", updateMessage)
                apply()
            }
        }

    }
}
