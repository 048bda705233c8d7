/*
 * Each run calls AppConfig.ensureSystemListenerRunning with the application context and reports
 * success whenever that call returns, so WorkManager does not schedule a retry.
 */
package com.brarelix.saveit.work_manager.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppConfig;

public final class SystemListenerWorker extends Worker {

    public SystemListenerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppConfig.ensureSystemListenerRunning(getApplicationContext());
        return Result.success();
    }
}
