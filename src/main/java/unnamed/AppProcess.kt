/*
 * Holds process-wide startup state: the application context, a count of live activities that runs
 * a callback once the last one is destroyed outside a configuration change, whether this process
 * is a secondary one, and a per-process WebView data directory. AppExitWatcher counts only after
 * it is registered as the Application's activity lifecycle callbacks. Its application and
 * exitCallback fields must be set by callers before the last activity goes. AppFlags and
 * ProcessHelper each compare Application.getProcessName() with the package name, so both must be
 * initialized with the application before their effects or results are relied on.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.content.pm.PackageInfoCompat

/** The application context, set at the end of BaseApp.onCreate. */
object ContextHolder {
    @JvmField
    var context: Context? = null
}

/** Counts the app's activities; when the last one is destroyed, the app has been left and exitCallback runs. */
object AppExitWatcher : ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    @JvmField
    var application: Application? = null

    @JvmField
    var exitCallback: (() -> Unit)? = null

    /**
     * Goes up on every create and down on every destroy, so it equals the number of live activity
     * instances, and only while this object is registered.
     */
    private var activities = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities++
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Example: one activity rotated gives 1→0 on destroy, but isChangingConfigurations is true
        // so nothing runs, then 1 again on recreate. Finishing that last activity gives 0 with
        // false, and the callback runs once.
        activities--
        if (activities == 0 && !activity.isChangingConfigurations) exitCallback?.invoke()
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * The memory and configuration callbacks do nothing; they exist only because
     * ComponentCallbacks2 requires them.
     */
    override fun onTrimMemory(level: Int) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}
}

/** Flags of this process's start: the start is skipped in any process but the app's main one. */
object AppFlags {
    private var skipped = false

    @JvmStatic
    fun initialize(application: Application) {
        // Below API 28 getProcessName is not called, so skipped stays false and every process
        // counts as the main one.
        skipped = Build.VERSION.SDK_INT >= 28 && Application.getProcessName() != application.packageName
    }

    @JvmStatic
    fun isSkipped() = skipped
}

/**
 * Process-level setup: from API 28 a WebView (the ads use it) needs a data directory of its own in
 * each process but the main one.
 */
object ProcessHelper {
    @JvmStatic
    fun initialize(application: Application) {
        // Same process test as AppFlags. WebView accepts a suffix only before any WebView exists
        // in the process, so this must run early in startup.
        if (Build.VERSION.SDK_INT >= 28 && Application.getProcessName() != application.packageName) {
            WebView.setDataDirectorySuffix(Application.getProcessName())
        }
    }
}

object PackageUtils {
    /** The version code (key) and name (value) of an installed package, or -1 / "not installed". */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getVersionInfo(context: Context, packageName: String): KeyValue = try {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        // PackageInfoCompat gives a long version code on every API level. A null versionName
        // becomes the text "null" through toString.
        KeyValue(PackageInfoCompat.getLongVersionCode(info).toString(), info.versionName.toString())
    } catch (e: PackageManager.NameNotFoundException) {
        KeyValue("-1", "not installed")
    }
}
