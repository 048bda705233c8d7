/*
 * A singleton whose only cached state is the default preferences and one shared coroutine scope;
 * every other member builds what it returns fresh on each call. setup and its aliases register,
 * initialize and prepare all fill preferences once. The no-argument getPreferences depends on one
 * of them having run first, since it throws on null. JvmStatic lets Java callers reach the members
 * as statics.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.brarelix.saveit.app.BaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Context helpers of the app: its default preferences, named preferences, network state and scope. */
object ActivityHelper {

    /** The app's default preferences, once setup (or register) has run. */
    @JvmField
    var preferences: SharedPreferences? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the rest, so the process-wide scope
     * survives errors. Default is the dispatcher unless a launch names another.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The process-wide scope, with the application context the work launched in it needs. */
    class AppScope(@JvmField val context: Context) : CoroutineScope by appScope

    @JvmStatic
    fun register(application: Application) = setup(application)

    @JvmStatic
    fun setup(context: Context) {
        // Only the first call fills it, and it uses the application context, so no activity is
        // kept alive; later calls through any alias leave it as it is.
        if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    @JvmStatic
    fun getAppScope(context: Context) = AppScope(context.applicationContext)

    @JvmStatic
    fun getPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @JvmStatic
    fun getSharedPrefs(context: Context, name: String) = getPreferences(context, name)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities must include internet; before that, the
        // network info must report connected. No active network gives false either way.
        return if (Build.VERSION.SDK_INT >= 23) {
            manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
            manager.activeNetworkInfo?.isConnected == true
        }
    }

    /** The default preferences; the Application's register has set them up. */
    @JvmStatic
    fun getPreferences(): SharedPreferences = preferences!!

    @JvmStatic
    fun initialize(context: Context) = setup(context)

    @JvmStatic
    fun prepare(context: Context) = setup(context)

    @JvmStatic
    fun notificationManager(context: Context) = NotificationManagerCompat.from(context)

    @JvmStatic
    fun getNotificationManager(context: Context) = notificationManager(context)

    /**
     * Null when the application context is not a BaseApp.
     */
    @JvmStatic
    fun getBaseApp(context: Context) = context.applicationContext as? BaseApp

    /** The device's battery saver: background ad preloads wait while it is on. */
    @JvmStatic
    fun getSettings(context: Context) = PowerSettings(context.getSystemService(Context.POWER_SERVICE) as PowerManager)

    class PowerSettings(private val powerManager: PowerManager) {
        fun isEnabled() = powerManager.isPowerSaveMode
    }

    @JvmStatic
    fun from(context: Context) = ContextPreferences(context)

    class ContextPreferences(private val context: Context) {
        // Unlike the cached preferences, these are looked up on every call with the context as
        // given.
        fun sharedPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }
}
