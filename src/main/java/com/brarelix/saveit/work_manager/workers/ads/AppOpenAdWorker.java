/*
 * Makes sure a splash ad is loading. After the ad-free and productive-hour gates, it reads the
 * "shouldUseAnInterstitialForSplash" flag and then checks either the interstitial controller or
 * the app open ad manager. An async task is started through Guards only when nothing is ready, and
 * each started load sets appOpenAdRequested. Only the hour gate retries and only a context that is
 * not a BaseApp fails; all other paths succeed.
 */
package com.brarelix.saveit.work_manager.workers.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brarelix.saveit.app.BaseApp;

import unnamed.AdBackgroundController;
import unnamed.AdPreloadTask;
import unnamed.AppConfig;
import unnamed.AppOpenAd;
import unnamed.AppOpenAdTask;
import unnamed.BuildInfo;
import unnamed.Guards;
import unnamed.InterstitialAdManager;
import unnamed.Logger;
import unnamed.ProductiveHours;

/**
 * This worker preloads the splash ad, either an interstitial or an app open ad, in the background.
 * <p>
 * Unless run immediately, it asks for a retry when fired outside a productive hour.
 */
public final class AppOpenAdWorker extends Worker {

    /**
     * Set to true by every branch that starts a load; this worker never resets it.
     */
    public static boolean appOpenAdRequested;

    public AppOpenAdWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Ads are off, unless preloading in the background is allowed
        if (AppConfig.isAdFree() && !AppConfig.getFlag("use_preload_ad_in_background", false))
            return Result.success();

        // Input "immediate" skips the hour gate; for example immediate=false, restricted hours on
        // and no productive hour gives a retry.
        if (!getInputData().getBoolean("immediate", false) && (BuildInfo.isRestrictedHours() && !ProductiveHours.isProductiveHour())) {
            Logger.log("AdWorker: WorkManager fired at a non producive hour, try later.");
            return Result.retry();
        }

        BaseApp application = null;
        Context context = getApplicationContext();

        if (context instanceof BaseApp) application = (BaseApp) context;
        if (application == null) return Result.failure();

        InterstitialAdManager interstitialAdManager = InterstitialAdManager.INSTANCE;
        boolean shouldUseAnInterstitial = false;
        // An IllegalStateException from the flag lookup is logged and leaves the flag false, which
        // sends the run down the app open ad path.
        try {
            shouldUseAnInterstitial = AppConfig.isFlagEnabled("shouldUseAnInterstitialForSplash");
        } catch (IllegalStateException e) {
            Logger.logError(e);
        }
        if (!shouldUseAnInterstitial) {
            if (!application.isAppOpenAdInitialized()) {
                appOpenAdRequested = true;
                // With no app open ad manager yet, the load is started from the application with
                // argument 4.
                Guards.runAsync(new AdPreloadTask(application, 4));
                return Result.success();
            }

            AppOpenAd adManager = application.getAppOpenAdInstance();
            if (!adManager.isAdAvailable()){
                appOpenAdRequested = true;
                Guards.runAsync(new AppOpenAdTask(adManager, 1));
                return Result.success();
            }

        } else {
            // On the interstitial path the worker succeeds whether or not a load was started.
            boolean isReady = AdBackgroundController.INSTANCE.isInteractiveAdReady();
            if (!isReady) {
                appOpenAdRequested = true;
                Guards.runAsync(new AdPreloadTask(application, 3));
            }

            return Result.success();
        }

        // Reached only when the app open ad manager already holds an available ad, so nothing is
        // loaded.
        return Result.success();
    }
}
