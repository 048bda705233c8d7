/* Stand-in for Play Core in-app updates (needs the Play Store; not used here):
 * AppUpdateManagerFactory. */
package com.google.android.play.core.appupdate;

import android.content.Context;

import androidx.annotation.NonNull;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    @NonNull
    public static AppUpdateManager create(@NonNull Context context) {
        return new AppUpdateManager();
    }
}
