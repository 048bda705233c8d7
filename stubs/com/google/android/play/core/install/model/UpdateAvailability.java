/* Stand-in for Play Core in-app updates (needs the Play Store; not used here): UpdateAvailability. */
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
    int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}
