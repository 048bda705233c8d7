/* Stand-in for Firebase Crashlytics (needs Google Play services; not used here): reports go to
 * the log only, nothing leaves the machine. */
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }
}
