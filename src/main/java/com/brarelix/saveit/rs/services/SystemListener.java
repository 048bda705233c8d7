/*
 * Mirrors the listener service's lifecycle into two static volatile flags that other code can read
 * without binding to the service; only the system callbacks below ever write them.
 */
package com.brarelix.saveit.rs.services;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. Its static flags follow its own lifecycle: isActive while the
 * service exists, isListenerConnected while the system has it connected.
 */
public final class SystemListener extends NotificationListenerService {

    public static volatile boolean isActive;
    public static volatile boolean isListenerConnected;

    @Override
    public void onCreate() {
        super.onCreate();
        isActive = true;
    }

    @Override
    public void onDestroy() {
        // Both flags drop on destroy, so the connected flag does not stay true after the service
        // is gone, even when no disconnect callback came first.
        isActive = false;
        isListenerConnected = false;
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        isListenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        isListenerConnected = false;
        super.onListenerDisconnected();
    }
}
