/* Stand-in for the old Fabric Crashlytics kit (not served here): reports go to the log only,
 * nothing leaves the machine. */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        // Only written to logcat in this stub; the Crashlytics kit keeps the message for the next
        // crash report.
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
