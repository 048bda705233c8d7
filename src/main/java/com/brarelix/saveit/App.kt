/*
 * Application startup: initializes the Mobile Ads SDK, UpdateHelper and ComeBackWorker, then
 * schedules two background jobs with WorkManager. A daily periodic SuggestionsWorker job is always
 * enqueued, while a one-shot ComeBackWorker job due a day later is enqueued only when the
 * "useOurApp" preference is on. Both jobs use unique names with KEEP, so running this on every
 * launch never replaces a job already scheduled.
 */
package com.brarelix.saveit

import android.app.Application
import android.content.SharedPreferences

import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest

import com.google.android.gms.ads.MobileAds
import com.brarelix.saveit.utils.extensions.getWorkManager
import com.brarelix.saveit.utils.update_helper.UpdateHelper
import com.brarelix.saveit.utils.workers.ComeBackWorker
import com.brarelix.saveit.utils.workers.SuggestionsWorker

import java.util.concurrent.TimeUnit

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(this)
        UpdateHelper.initApplication(this)
        ComeBackWorker.appInit(this)

        val comeBackRequest = OneTimeWorkRequest.Builder(ComeBackWorker::class.java)
            .setInitialDelay(1, TimeUnit.DAYS).build()

        val suggestionsRequest =
            PeriodicWorkRequest.Builder(SuggestionsWorker::class.java, 1, TimeUnit.DAYS)
                .setInitialDelay(1, TimeUnit.DAYS).build()

        getWorkManager().apply {
            // KEEP leaves an existing "appSuggestions" job untouched, so daily launches don't push
            // its first run back by another day.
            enqueueUniquePeriodicWork(
                "appSuggestions", ExistingPeriodicWorkPolicy.KEEP,
                suggestionsRequest
            )

            if (isSettingEnabled())
                enqueueUniqueWork("comeBack", ExistingWorkPolicy.KEEP, comeBackRequest)
        }
    }

    private fun isSettingEnabled(): Boolean {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing key reads as true, so a fresh install schedules the "comeBack" job.
        return sharedPref.getBoolean("useOurApp", true)
    }
}
