/*
 * Handles broadcasts whose action contains "boot" in any letter case. It schedules boot work and
 * logs the event. Below platform version 30 it also starts the background service when either the
 * notify or the auto_save preference is on.
 */
package com.brarelix.saveit.rs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brarelix.saveit.utils.helpers.ServiceCompatHelper;

import java.util.Locale;

import kotlin.text.StringsKt;

import unnamed.ActivityHelper;
import unnamed.BootScheduler;
import unnamed.BuildInfo;
import unnamed.EventParams;
import unnamed.Logger;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // These calls throw a NullPointerException early if either argument is null.
        context.getClass();
        intent.getClass();
        String action = intent.getAction();
        if (action != null) {
            Locale locale = Locale.ROOT;
            // Lower-casing with Locale.ROOT keeps the match independent of the device language;
            // e.g. android.intent.action.BOOT_COMPLETED becomes
            // android.intent.action.boot_completed and matches.
            String lowerCase = action.toLowerCase(locale);
            if (StringsKt.contains(lowerCase, "boot", false)) {
                BootScheduler.schedule(context);

                Logger.logEvent(new EventParams("broadcast", 0, "action", "boot"));
                // From version 30 on, only the scheduling and logging above run for a boot
                // broadcast.
                if (!BuildInfo.isAtLeast(30)) {

                    // Preferences are read through ActivityHelper, so it is initialized with this
                    // context first.
                    ActivityHelper.initialize(context);

                    SharedPreferences sharedPrefs = ActivityHelper.getPreferences();

                    // Both flags default to false, so with no saved settings nothing is started.
                    boolean isNotify = sharedPrefs.getBoolean("notify", false);
                    boolean isAutoSave = sharedPrefs.getBoolean("auto_save", false);

                    if (isNotify || isAutoSave) {
                        ServiceCompatHelper.INSTANCE.startService(context);
                    }
                }
            }
        }
    }
}
