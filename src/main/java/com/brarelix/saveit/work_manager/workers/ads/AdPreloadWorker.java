/*
 * Starts a background preload of the app open ad through Guards.runAsync unless ads are off, a
 * settings toggle is enabled, or an ad is already available. Each started preload sets the static
 * preloadTriggered flag and stores "hadFirstRunWithRelevantDelay" as true in the preferences from
 * ActivityHelper. Only a missing BaseApp fails the work; every other path succeeds.
 */
package com.brarelix.saveit.work_manager.workers.ads;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brarelix.saveit.app.BaseApp;

import unnamed.ActivityHelper;
import unnamed.AdPreloadTask;
import unnamed.AppConfig;
import unnamed.AppOpenAd;
import unnamed.Guards;

/**
 * This worker preloads the app open ad in the background when no ad is available yet.
 */
public final class AdPreloadWorker extends Worker {

    /**
     * Static, so it is shared by all runs in the process; it is set to true here and never reset.
     */
    public static boolean preloadTriggered;
    public SharedPreferences preferences;

    public AdPreloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (AppConfig.isAdFree()) return Result.success();

        // An enabled setting ends the run as success, so WorkManager does not retry it.
        if (ActivityHelper.getSettings(getApplicationContext()).isEnabled())
            return Result.success();

        BaseApp baseApp = ActivityHelper.getBaseApp(getApplicationContext());
        if (baseApp == null) return Result.failure();

        ActivityHelper.prepare(getApplicationContext());
        preferences = ActivityHelper.getPreferences();

        if (baseApp.isAppOpenAdInitialized()) {
            AppOpenAd adManager = baseApp.getAppOpenAdInstance();

            if (!adManager.isAdAvailable()) {
                preloadTriggered = true;
                Guards.runAsync(new AdPreloadTask(baseApp, 0));
                preferences.edit().putBoolean("hadFirstRunWithRelevantDelay", true).apply();
            }

        } else {
            preloadTriggered = true;
            // Without an initialized app open ad, the task gets 1 instead of the 0 used when the
            // manager exists but holds no ad.
            Guards.runAsync(new AdPreloadTask(baseApp, 1));
            preferences.edit().putBoolean("hadFirstRunWithRelevantDelay", true).apply();
        }

        return Result.success();
    }
}
