/*
 * Decides when to start the Play in-app update flow and tracks whether an update exists, using two
 * preference files. Each helper built for MainActivity advances a launch counter in
 * "shouldShowUpdate". startUpdateFlow passes on to PlayUpdateHelper only when that counter reads
 * 2. initApplication asks the Play update manager asynchronously and stores whether an immediate
 * update is available in "isAppUpdated". isupdateAvailable reads a cached version code from that
 * same file.
 */
package com.brarelix.saveit.utils.update_helper

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.utils.update_helper.play.PlayUpdateHelper

class UpdateHelper(private val activity: Activity) {
    private val playApiUpdateHelper = PlayUpdateHelper(activity)

    init {
        // Only count launches of MainActivity
        if (activity is MainActivity) addUpCount()
    }

    fun isUpdateAvailable(): Boolean = playApiUpdateHelper.isUpdateAvailable()

    fun startUpdateFlow() {
        // The counter is read as it stands, even when this helper was built for an activity other
        // than MainActivity.
        if (shouldStartUpdateFlow()) playApiUpdateHelper.startUpdateFlow()
    }

    fun handleOnResumeFlow() {
        playApiUpdateHelper.handleUpdateResumeFlow()
    }

    private fun shouldStartUpdateFlow(): Boolean {
        val prefs = activity.getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE)
        // True only when the last counted launch moved the counter to 2.
        return prefs.getInt("shouldShow", 0) == 2
    }

    // Cycles the counter through 0, 1, 2
    private fun addUpCount() {
        val prefs = activity.getSharedPreferences("shouldShowUpdate", Context.MODE_PRIVATE)
        // Starting from an empty store, launches give 1, 2, 0, 1, 2, so the flow can start on
        // launches 2, 5, 8 and so on.
        val shouldShow =
            if (prefs.getInt("shouldShow", 0) < 2) prefs.getInt("shouldShow", 0) + 1
            else 0

        prefs.edit().putInt("shouldShow", shouldShow).apply()
    }

    /** For the androidx Java screens: whether ScanUrlTask has cached a version newer than the installed one. */
    fun isupdateAvailable(): Boolean {
        val cached = activity.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE).getInt("version_code", 0)
        // With nothing cached the value is 0, so any installed version makes this false.
        return cached > activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
    }

    companion object {
        fun initApplication(context: Context) {
            try {
                val prefs = context.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
                // Once true is stored, the Play query is skipped on every later call, so nothing
                // here resets the flag to false.
                var isAppUpdateAvailable = prefs.getBoolean("isUpdateAvailable", false)
                if (!isAppUpdateAvailable) {
                    val appUpdateManager = AppUpdateManagerFactory.create(context)
                    val appUpdateInfoTask = appUpdateManager.appUpdateInfo
                    // This runs after initApplication has returned, so only the stored value
                    // matters. A failed task writes nothing, and the catch below only covers
                    // errors thrown synchronously.
                    appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                        isAppUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        context
                            .getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
                            .edit().putBoolean("isUpdateAvailable", isAppUpdateAvailable).apply()
                    }
                }
            } catch (e: Exception) {
                // Failures of the update check are ignored
            }
        }
    }
}
