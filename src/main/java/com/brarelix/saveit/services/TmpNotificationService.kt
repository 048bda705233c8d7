package com.brarelix.saveit.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Temporary, until NotificationService.kt (issue 14, the middle version's status watcher) is in
// the build: the service version X starts and stops. Delete this file when NotificationService.kt
// leaves the exclude list.
class NotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
