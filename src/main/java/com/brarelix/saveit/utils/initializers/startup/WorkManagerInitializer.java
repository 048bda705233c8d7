/*
 * Starts the app's WorkManager setup when androidx.startup runs it. If Firebase Analytics exists
 * and BuildInfo.isEnabled is true, it then logs a startup event with the action "workmanager". Any
 * throwable from logging is caught and logged, so it never escapes create.
 */
package com.brarelix.saveit.utils.initializers.startup;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import unnamed.Analytics;
import unnamed.BuildInfo;
import kotlin.collections.EmptyList;
import androidx.startup.Initializer;
import unnamed.Logger;
import kotlin.Unit;
import unnamed.WorkManagerCompat;

public final class WorkManagerInitializer implements Initializer {

  @Override
  public final Object create(Context context) {
    Logger.log("WorkManagerCompat.");
    WorkManagerCompat.initialize(context);

    if (Analytics.firebaseAnalytics != null && BuildInfo.isEnabled()) {
      try {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Bundle bundle = new Bundle();
        bundle.putString("action", "workmanager");
        firebaseAnalytics.logEvent("startup", bundle);
      } catch (Throwable t) {
        Logger.log(t);
        t.printStackTrace();
      }
    }

    return Unit.INSTANCE;
  }

  @Override
  public final List dependencies() {
    return EmptyList.INSTANCE; // as this is independant
  }
}
