/*
 * Drops the two static caches in CacheManager by nulling their references, logs whether anything
 * was cleared and always reports success, so a run on caches that are already empty does nothing.
 */
package com.brarelix.saveit.work_manager.workers.misc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.CacheManager;
import unnamed.Logger;

public final class CacheCleanupWorker extends Worker {

    public CacheCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean cacheWasCleared = false;

        if (CacheManager.primaryCache != null) {
            CacheManager.primaryCache = null;
            cacheWasCleared = true;
        }

        if (CacheManager.secondaryCache != null) {
            CacheManager.secondaryCache = null;
            // The ready flag is reset only together with the secondary cache, so if that cache is
            // already null the flag keeps its value.
            CacheManager.secondaryCacheReady = false;

            cacheWasCleared = true;
        }

        if (cacheWasCleared) {
            Logger.log("CacheCleanupWorker", "Cache cleared from worker.");
        } else {
            Logger.log("CacheCleanupWorker", "Cache already cleared.");
        }

        return Result.success();
    }
}
