/*
 * Base for an App Open ad manager that follows the whole app's process lifecycle and decides
 * whether a start-up delay has passed. The constructor subscribes the instance to
 * ProcessLifecycleOwner, so onStateChanged receives process-level events. Each resume calls the
 * subclass's loadAd, and the first start records a timestamp in the private "appOpenAdsManager"
 * preferences. isDelayElapsed then compares that stored timestamp with delayConfig.
 */
package com.brarelix.aoa.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import kotlin.jvm.internal.Intrinsics;
import unnamed.AdConfig;
import unnamed.AdDelay;
import unnamed.AdLifecycleObserver;
import unnamed.AppAwareBase;
import unnamed.LoadListener;
import unnamed.ShowListener;

import java.time.Instant;
import java.util.Date;

/**
 * This is a base class for an App Open Ad manager. <br>
 * It contains a lifecycle observer as well as some signature methods to be implemented.
 */
public abstract class BaseAdManager extends AppAwareBase implements LifecycleEventObserver {
    public String adUnitId;
    public final Application application;
    public final AdConfig adConfig;
    public volatile AppOpenAd appOpenAd;
    public boolean isShowing, isLoading, isLoaded, isReady;
    public AdDelay delayConfig;
    public SharedPreferences sharedPreferences;
    public AdRequest adRequest;
    public int retryCount;
    public LoadListener loadCallback;
    public ShowListener showCallback;
    public final AdLifecycleObserver lifecycleObserver;

    public BaseAdManager(Application application, AdConfig adConfig) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.application = application;
        this.adConfig = adConfig;
        sharedPreferences = application.getSharedPreferences("appOpenAdsManager", Context.MODE_PRIVATE);

        // Registering with the process lifecycle delivers start and resume events for the app as a
        // whole, not for any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        lifecycleObserver = new AdLifecycleObserver(this);

        // These are default test IDs, change them to use your own
        adUnitId = "ca-app-pub-3940256099942544/3419835294";
        delayConfig = new AdDelay(1, 1);
        adRequest = new AdRequest.Builder().build();

        retryCount = 1;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) loadAd();
        if (event == Lifecycle.Event.ON_START) {
            if (!Intrinsics.areEqual(delayConfig, AdDelay.NONE)) {
                // Only the first start is recorded: a nonzero stored value is kept, so the delay
                // counts from the earliest start and survives restarts because it lives in
                // SharedPreferences.
                if (sharedPreferences.getLong("savedDelay", 0L) == 0L) {
                    sharedPreferences.edit().putLong("savedDelay", currentTimeMillis()).apply();
                }
            }
        }
    }

    public abstract void loadAd();

    public static long currentTimeMillis() {
        // Instant needs API 26 (O), so older devices fall back to Date; both give milliseconds
        // since the epoch.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Date().getTime() : Instant.now().toEpochMilli();
    }

    public final boolean isDelayElapsed() {
        // A stored value of 0 means no start has been recorded yet.
        long savedDelay = sharedPreferences.getLong("savedDelay", 0L);

        // With AdDelay.NONE the comparison runs even when nothing was saved, in which case the
        // full current epoch time is compared.
        if (Intrinsics.areEqual(delayConfig, AdDelay.NONE)) {
            return currentTimeMillis() - savedDelay >= delayConfig.toMillis();
        } else if (savedDelay != 0L) {
            return currentTimeMillis() - savedDelay >= delayConfig.toMillis();
        }
        return false;
    }
}
