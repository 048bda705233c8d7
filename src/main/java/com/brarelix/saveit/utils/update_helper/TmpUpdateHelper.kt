package com.brarelix.saveit.utils.update_helper

import android.app.Activity
import android.content.Context

// Temporary, until UpdateHelper.kt (issue 14; it needs activities.main.MainActivity of issue 13)
// is in the build: version X's call only, the same body as isupdateAvailable in UpdateHelper.kt.
// Delete this file when UpdateHelper.kt leaves the exclude list.
class UpdateHelper(private val activity: Activity) {
    fun isupdateAvailable(): Boolean {
        val cached = activity.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE).getInt("version_code", 0)
        return cached > activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
    }
}
