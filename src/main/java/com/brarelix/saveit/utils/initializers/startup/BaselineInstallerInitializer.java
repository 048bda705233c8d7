/*
 * Defers writing the app's baseline profile until after startup. initialize waits for the next
 * Choreographer frame, and a main-looper handler then waits 5 to 6 seconds. After that, a
 * one-thread executor calls ProfileInstaller.writeProfile off the main thread. The public static
 * runDelayedWrite and runProfileInstall are entry points into the private writeInBackground and
 * installProfile steps. Failures at each stage are logged rather than thrown, and the class
 * declares no dependencies.
 */
package com.brarelix.saveit.utils.initializers.startup;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.annotation.Keep;
import androidx.profileinstaller.ProfileInstaller;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.Analytics;
import unnamed.BuildInfo;
import unnamed.DiagnosticCallback;
import kotlin.collections.EmptyList;
import unnamed.EventParams;
import androidx.startup.Initializer;
import unnamed.InstallCallback;
import unnamed.InstallTask;
import unnamed.Logger;
import kotlin.text.StringsKt;
import kotlin.Unit;

@Keep
public final class BaselineInstallerInitializer implements Initializer {

  private static final int DELAY_MS = 5000; // calculates total - 5s ~ 6s

  @Override
  public Object create(Context context) {
    initialize(context);
    return Unit.INSTANCE;
  }

  /** List of Dependencies which are required to be initialized earlier */
  @Override
  public List<Class<? extends Initializer>> dependencies() {
    return EmptyList.INSTANCE;
  }

  public void initialize(Context context) {
    Logger.log("BaselineInstaller.");
    tryWithDelayAfterFirstFrame(context);

    // Logged right after scheduling, so the event marks that the install was queued, not that the
    // profile was written.
    if (Analytics.firebaseAnalytics != null && BuildInfo.isEnabled())
      Logger.logEvent(new EventParams("startup", 1, "action", "baseline"));

  }

  // Entry point for the background task that writes the profile
  public static void runProfileInstall(BaselineInstallerInitializer initializer, Context context) {
    writeInBackgroundAction(initializer, context);
  }

  // Entry point for the delayed task that moves the work to a background thread
  public static void runDelayedWrite(BaselineInstallerInitializer initializer, Context context) {
    installAfterDelayAction(initializer, context);
  }

  private void tryWithDelayAfterFirstFrame(Context context) {
    try {
      // Choreographer.getInstance needs a thread with a Looper and throws otherwise; any exception
      // falls through to scheduling the delay directly, so the install is still attempted without
      // waiting for a frame.
      Choreographer.getInstance().postFrameCallback((frameTimeNanos) -> installAfterDelay(context));
    } catch (Exception ex) {
      // String.valueOf turns a null message into the text "null", so the match never sees null;
      // the constant is already lowercase, so the case-sensitive contains still matches after
      // toLowerCase.
      String message = String.valueOf(ex.getMessage()).toLowerCase(Locale.ROOT);
      // if the error is caught for which we created Baseline
      if (ex instanceof RuntimeException &&
          StringsKt.contains(message,
              CHOREOGRAPHER_ERROR_MSG, false)) {
        Logger.logError(ex);
        Logger.log("The same error caught for which we created BaselineInstaller.");
      }
      installAfterDelay(context);
    }
  }

  private void installAfterDelay(Context context) {
    Handler handler;
    // From API 28 an async handler is used, and its messages are not held back by synchronization
    // barriers on the main looper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      handler = Handler.createAsync(Looper.getMainLooper());
    } else {
      handler = new Handler(Looper.getMainLooper());
    }

    // With DELAY_MS at 5000 the bound is 1000, so jitter is 0 to 999 and the task runs 5000 to
    // 5999 ms later; Math.max keeps the bound at least 1, because nextInt rejects 0.
    int jitter = new Random().nextInt(Math.max(DELAY_MS / 5, 1));
    handler.postDelayed(new InstallTask(this, context, 1), DELAY_MS + jitter);
  }

  private static void installAfterDelayAction(BaselineInstallerInitializer initializer, Context context) {
    initializer.writeInBackground(context);
  }

  private void installProfile(Context context) {
    try {
      ProfileInstaller.writeProfile(
          context,
          new InstallCallback(2),
          new DiagnosticCallback(4));
    } catch (Exception e) {
      Logger.logError(e);
    }
  }

  private void writeInBackground(Context context) {
    try {
      // With core size 0, max size 1 and zero keep-alive, execute still starts one worker for the
      // task, and that thread ends as soon as it goes idle; a new executor is built on each call.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(
          /* corePoolSize= */0,
          /* maximumPoolSize= */1,
          /* keepAliveTime= */0L,
          TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<>());
      executor.execute(new InstallTask(this, context, 0));
    } catch (Exception e) {
      Logger.logError(e);
    }
  }

  private static void writeInBackgroundAction(BaselineInstallerInitializer initializer, Context context) {
    initializer.installProfile(context);
  }

  private static final String CHOREOGRAPHER_ERROR_MSG = "failed to initialize display event receiver";

  public static final Companion Companion = new Companion();

  /** The companion object. */
  public static final class Companion {
    private Companion() {
    }
  }
}
