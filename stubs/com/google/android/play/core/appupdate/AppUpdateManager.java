/* Stand-in for Play Core in-app updates (needs the Play Store; not used here): AppUpdateManager.
 * There is never an update: the info says UPDATE_NOT_AVAILABLE and no flow starts. */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {

    AppUpdateManager() {
    }

    @NonNull
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo());
    }

    /** No update is ever available, so no flow starts: false. */
    public boolean startUpdateFlowForResult(@NonNull AppUpdateInfo info, int appUpdateType, @NonNull Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        return false;
    }
}
