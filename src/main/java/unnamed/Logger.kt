/*
 * Routes the app's diagnostics. Debug, info and warning lines go to Logcat under one tag; errors
 * go to Logcat and to Crashlytics; events and user properties go to Firebase Analytics through the
 * instance that Analytics holds. registerCrashHandler chains an ErrorListener in front of whatever
 * uncaught-exception handler was installed before it, and the PendingIntent helpers pick flags for
 * the running API level.
 */
package unnamed

import android.app.PendingIntent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Logging, crash reports and analytics of the app. */
object Logger {
    private const val TAG = "SaveIt"

    @JvmStatic
    fun log(vararg message: Any?) {
        // Arguments are joined with spaces and nulls print as "null", so log("count", 3, null)
        // logs "count 3 null".
        Log.d(TAG, message.joinToString(" "))
    }

    @JvmStatic
    fun logInfo(vararg message: Any?) {
        Log.i(TAG, message.joinToString(" "))
    }

    @JvmStatic
    fun logError(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
        // Every logged error is also sent to Crashlytics as a non-fatal report.
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    @JvmStatic
    fun warn(message: String?) {
        // A null message is logged as an empty line.
        Log.w(TAG, message.orEmpty())
    }

    @JvmStatic
    fun error(throwable: Throwable) = logError(throwable)

    @JvmStatic
    fun setCrashlyticsKeys(vararg keys: KeyValue) {
        // Keys are set in order, so a key given twice ends up with its last value.
        keys.forEach { FirebaseCrashlytics.getInstance().setCustomKey(it.key, it.value) }
    }

    @JvmStatic
    fun setUserProperty(property: KeyValue) {
        // Does nothing until Analytics.firebaseAnalytics has been set.
        Analytics.firebaseAnalytics?.setUserProperty(property.key, property.value)
    }

    @JvmStatic
    fun logEvent(event: EventParams) {
        // The event carries a single string parameter, mapping key to value.
        Analytics.firebaseAnalytics?.logEvent(event.name, Bundle().apply { putString(event.key, event.value) })
    }

    /** Hands uncaught exceptions to the listener, then to the handler that was there before. */
    @JvmStatic
    fun registerCrashHandler(config: CrashHandlerConfig, listener: ErrorListener) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Each call wraps the handler that is currently installed, so calling this twice runs the
        // listener twice per crash. When there was no previous handler, nothing runs after the
        // listener.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            listener.onError(thread, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** PendingIntent.FLAG_IMMUTABLE where it exists (API 23+), which API 31+ requires. */
    @JvmStatic
    fun immutableFlag() = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0

    @JvmStatic
    fun pendingIntentFlags() = immutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT

    @JvmStatic
    fun register(owner: LifecycleOwner, observer: LifecycleObserver) = owner.lifecycle.addObserver(observer)
}

/** The app's FirebaseAnalytics, once the app start has made it. */
object Analytics {
    /**
     * Every use in Logger goes through ?., so the call is skipped while this is null.
     */
    @JvmField
    var firebaseAnalytics: FirebaseAnalytics? = null
}

/** An analytics event with one parameter; variants 0 and 1 are the same event shape. */
class EventParams(
    @JvmField val name: String,
    private val variant: Int,
    @JvmField val key: String,
    @JvmField val value: String
)

enum class CrashHandlerConfig {
    /** The listener runs, then the previous handler. */
    DEFAULT
}

/** Logs an uncaught exception before the app goes down. */
class ErrorListener {
    /**
     * Only logs; ending the process is left to the handler that runs after it.
     */
    fun onError(thread: Thread, throwable: Throwable) {
        Log.e("SaveIt", "Uncaught exception in ${thread.name}", throwable)
    }
}
