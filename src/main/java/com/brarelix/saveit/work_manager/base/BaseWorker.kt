package com.brarelix.saveit.work_manager.base

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Base Worker
 */

abstract class BaseWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams)
