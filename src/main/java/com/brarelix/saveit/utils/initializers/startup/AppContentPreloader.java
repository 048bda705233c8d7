/*
 * Runs the app's startup preloading under androidx.startup. create passes the context to preload.
 * preload sets up the activity helper, stores the online and ad-removal state in two static flags,
 * launches a preload coroutine on the IO dispatcher and logs startup analytics. androidx.startup
 * initializes every class that dependencies returns before it calls create, and that list is
 * resolved once through a lazy holder. The initializer list built here adds the baseline installer
 * only on API 24 and above.
 */
package com.brarelix.saveit.utils.initializers.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import unnamed.ActivityHelper;
import unnamed.Analytics;
import kotlin.collections.CollectionsKt;
import unnamed.BuildInfo;
import unnamed.DependenciesFactory;
import unnamed.EventParams;
import androidx.startup.Initializer;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import unnamed.KeyValue;
import kotlin.Lazy;
import unnamed.Logger;
import unnamed.PreloadTask;
import unnamed.Purchases;
import kotlin.LazyKt;
import kotlin.Unit;

@Keep
public final class AppContentPreloader implements Initializer {

  public static boolean isClientOnline = true;
  public static boolean isAdRemoved = false;

  @Override
  public Object create(Context context) {
    preload(context);
    return Unit.INSTANCE;
  }

  private final Lazy requiredDependencies = LazyKt.lazy(new DependenciesFactory(2));

  private static final String DEFAULT_LOG_TAG = "Initializer";
  private static final String NORMAL_MODE = "Normal";
  private static final int DEFAULT_STATUSES_TAKE_LIMIT = 8;
  private static final String BASELINE_SKIP_MSG = "Skipping Baseline as the Device < MIN_SUPPORTED_SDK";

  /**
   * preload(): The main body of the logic. Called from [Initializer.create]
   *
   * @param context: Required...
   */
  public void preload(Context context) {
    ActivityHelper.setup(context);
    isClientOnline = ActivityHelper.isOnline(context);
    // True when the stored preference is set; because || short-circuits, Purchases.isPurchased is
    // queried only when the preference is false or missing.
    isAdRemoved = ActivityHelper.getPreferences(context, "purchasesDataStore").getBoolean("isAdRemoved",
        false) || Purchases.isPurchased(context);

    // Only errors thrown while starting the coroutine reach this catch, since failures inside a
    // launched task are not rethrown here; the failure is reported as a preload event whose error
    // value reads "Initializer - Normal".
    try {
      BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
          new PreloadTask(context, null, 0));
    } catch (Exception e) {
      if (Analytics.firebaseAnalytics != null && BuildInfo.isEnabled()) {
        try {
          FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
          Bundle bundle = new Bundle();
          bundle.putString("error", DEFAULT_LOG_TAG + " - " + NORMAL_MODE);
          firebaseAnalytics.logEvent("preload", bundle);
        } catch (Throwable t) {
          Logger.log(t);
          t.printStackTrace();
        }
      }
    }

    // Runs whether or not the launch failed, so the package user property is set on every preload.
    final String packageName = context.getPackageName();
    Logger.setUserProperty(new KeyValue("pkg", packageName));

    // Unlike the preload error report, this checks only that Firebase Analytics exists, not
    // BuildInfo.isEnabled.
    if (Analytics.firebaseAnalytics != null)
      BuildInfo.trackEvent(new EventParams("startup", 0, "action", "contentpreloader"));
  }

  @Override
  public List<Class<? extends Initializer>> dependencies() {
    return getRequiredDependencies();
  }

  private List<Class<? extends Initializer>> getRequiredDependencies() {
    // Resolved on the first call and then cached by the Lazy, so repeated dependencies() calls
    // share one list.
    return (List) requiredDependencies.getValue();
  }

  /**
   * @return A List of [Initializer] classes that might be conditionally added
   */
  private static List createRequiredDependencies() {
    if (BuildInfo.isSdkAtLeast(24)) {
      return CollectionsKt.listOf(new Class[]{
          AdsPreloaderInitializer.class,
          WorkManagerInitializer.class,
          BaselineInstallerInitializer.class});
    } else {
      Logger.log(BASELINE_SKIP_MSG);
      return CollectionsKt.listOf(new Class[]{
          AdsPreloaderInitializer.class,
          WorkManagerInitializer.class});
    }
  }

  public static final Companion Companion = new Companion();

  /** The companion object. */
  public static final class Companion {
    private Companion() {
    }
  }

  // Gets the Local Initializers
  public static List getInitializerClasses() {
    // Builds a new list on each call rather than using the cached one, so on devices below API 24
    // the skip message is logged again every time.
    return createRequiredDependencies();
  }
}
