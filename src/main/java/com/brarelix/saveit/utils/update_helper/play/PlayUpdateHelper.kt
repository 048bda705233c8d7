/*
 * Drives Google Play in-app updates for the given activity, always in the IMMEDIATE mode. The
 * constructor creates one AppUpdateManager. startUpdateFlow and handleUpdateResumeFlow each ask it
 * asynchronously for AppUpdateInfo and, inside the success listener, launch the update flow with
 * request code 999, which the activity gets back in its result callback. handleUpdateResumeFlow
 * relaunches the flow only when Play reports a developer-triggered update that is still in
 * progress.
 */
package com.brarelix.saveit.utils.update_helper.play

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

class PlayUpdateHelper(private val activity: Activity) {

  /*  Update Stuff for Play Store installs  */
  private var mAppUpdateManager: AppUpdateManager? = null

  init {
    mAppUpdateManager = AppUpdateManagerFactory.create(this.activity)
  }

  /** Fetch whether the update is available */
  fun isUpdateAvailable(): Boolean {
    // Reads a flag from the "isAppUpdated" preferences file; it is false when the key was never
    // written, and nothing in this class writes it.
    val pref: SharedPreferences =
      activity.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
    return pref.getBoolean("isUpdateAvailable", false)
  }

  fun startUpdateFlow() {
    mAppUpdateManager!!.appUpdateInfo.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo?> {
      override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
        // An available update alone is not enough; Play must also allow the IMMEDIATE type for it.
        // If the info request fails, no listener runs and nothing happens.
        if (appUpdateInfo!!.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
          && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
          try {
            mAppUpdateManager!!.startUpdateFlowForResult(
              appUpdateInfo,
              AppUpdateType.IMMEDIATE,
              activity,
              999
            )
          } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
          }

        }
      }
    })

  }



  fun handleUpdateResumeFlow() {
    mAppUpdateManager!!.appUpdateInfo.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo?> {
      override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
        // Only an update already started through this API and left unfinished matches, so a fresh
        // update is never started from here.
        if (appUpdateInfo!!.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
          try {
            mAppUpdateManager!!.startUpdateFlowForResult(
              appUpdateInfo,
              AppUpdateType.IMMEDIATE,
              activity,
              999
            )
          } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
          }

        }
      }
    })
  }
}
