/* Stand-in for Play Core in-app updates (needs the Play Store; not used here): AppUpdateType. */
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int IMMEDIATE = 1;
}
