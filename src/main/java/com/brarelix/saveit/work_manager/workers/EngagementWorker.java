package com.brarelix.saveit.work_manager.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.BuildInfo;
import unnamed.EngagementHelper;
import unnamed.Logger;
import unnamed.ProductiveHours;

/**
 * A worker that shows an engagement through the WorkManager.
 * <p>
 * Unless run immediately, it asks for a retry when fired outside a productive hour.
 */
public final class EngagementWorker extends Worker {

    public EngagementWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Only the "isImmediate" input skips the hour check. A missing key counts as false.
        if (getInputData().getBoolean("isImmediate", false)){
            EngagementHelper.showEngagement(false, getApplicationContext());
        }
        else if (!BuildInfo.isRestrictedHours() || ProductiveHours.isProductiveHour()){
            EngagementHelper.showEngagement(false, getApplicationContext());
        }
        else {
            Logger.log("EngagementWorker fired at a non producive hour, retry later.");
            // Retry hands the work back to WorkManager to run again later under its backoff
            // policy.
            return Result.retry();
        }
            return Result.success();
    }
}
