/*
 * Runs the app's background work: file-creation watching in the status folders, the status
 * service's helpers, automatic saving of new statuses, notifications queued through WorkManager,
 * rebinding the notification listener, remote flags, main-thread ad loading, and some in-memory
 * caches. Status watching follows a fixed path: a FileObserver event goes to
 * FolderLiveData.postValue, then to ObserverAdapter, then to StatusObserver, and finally to the
 * service's notification. FolderLiveData watches only while it has an active observer. Push
 * notifications are enqueued as one-time work requests that carry the title, the message and two
 * flags.
 */
package unnamed

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.brarelix.saveit.BuildConfig
import com.brarelix.saveit.R
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.rs.services.NotificationService
import com.brarelix.saveit.rs.services.SystemListener
import com.brarelix.saveit.rs.services.push.FirebasePushService
import com.brarelix.saveit.services.modal.FileObserverModal
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.main.SettingsActivity
import com.brarelix.saveit.utils.extensions.PrimitiveKt
import com.brarelix.saveit.utils.initializers.startup.AppContentPreloader
import com.brarelix.saveit.work_manager.ComeBackNotification
import com.brarelix.saveit.work_manager.workers.FirebaseWorker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation

// The status watcher service, the boot receiver, the push service and the background workers.

/**
 * The paths of the files created in a folder while observed; an event without a file name gives
 * "EmptyStatusItem". A granted tree (Android 11+) is watched through the folder it names on the
 * primary storage. The watching runs while it has an active observer: the [owner] service, started.
 */
class FolderLiveData(owner: LifecycleOwner, path: String) : LiveData<String>() {
    /**
     * A tree document ID has the form volume:relative/path, and the part after the first colon is
     * resolved under the external storage root, so "primary:Foo/Bar" gives Foo/Bar there. With no
     * colon, substringAfter returns the whole ID.
     */
    private val folder = if (path.startsWith("content:"))
        File(Environment.getExternalStorageDirectory(), DocumentsContract.getTreeDocumentId(Uri.parse(path)).substringAfter(':'))
    else File(path)

    /**
     * The deprecated path-string FileObserver constructor is used, which is why the suppression is
     * needed. CREATE or MOVED_TO reports files both written in place and moved into the folder.
     */
    @Suppress("DEPRECATION")
    private val observer = object : FileObserver(folder.path, CREATE or MOVED_TO) {
        // FileObserver calls back on its own thread, which is why postValue is used. Several
        // events posted before the main thread runs leave only the last value delivered.
        override fun onEvent(event: Int, path: String?) = postValue(if (path == null) "EmptyStatusItem" else File(folder, path).path)
    }

    /**
     * LiveData calls onActive when active observers go from 0 to 1 and onInactive when they drop
     * back to 0, so start and stop always come in pairs.
     */
    override fun onActive() = observer.startWatching()

    override fun onInactive() = observer.stopWatching()
}

/** 0 and 1: the WhatsApp and WhatsApp Business status folders the service watches; 2: puts the service in the foreground, its notification opening the settings. */
class ServiceFunction(private val service: NotificationService, private val variant: Int) : () -> Any {
    /**
     * Variant 2 yields the Unit that startForeground returns; the Any return type covers both
     * branches.
     */
    override fun invoke(): Any = when (variant) {
        0 -> FileObserverModal(StoragePaths.resolveStatusesPath(service), 1, "Status Saver", R.drawable.notif, "normal", MainActivity::class.java)
        1 -> FileObserverModal(StoragePaths.resolveBusinessStatusesPath(service), 2, "Status Saver (Business)", R.drawable.business_notif, "business", MainActivity::class.java)
        else -> {
            // The "notify" preference, which defaults to true, changes only the notification's
            // wording here.
            val notify = ActivityHelper.getPreferences().getBoolean("notify", true)
            val intent = Intent(service, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val notification = NotificationCompat.Builder(service, "StatusesDefaultNotificationChannel")
                .setContentTitle(if (notify) "Notification." else "Auto Save.")
                .setContentText(if (notify) "You will be Notified of New Statuses." else "New Statuses will be Automatically Saved.")
                .setSmallIcon(R.drawable.notif)
                .setColor(service.getColor(R.color.colorAccent))
                .setContentIntent(PendingIntent.getActivity(service, 0, intent, Logger.immutableFlag()))
                .build()
            // Notification 101 is tied to the service while it stays in the foreground.
            service.startForeground(101, notification)
        }
    }
}

/** A new file in the status folder (0) or the Business one (1). */
class StatusObserver(private val service: NotificationService, private val variant: Int) : (String) -> Unit {
    override fun invoke(path: String) {
        // Variant 0 reads statusItem and any other value reads businessStatusItem. The unchecked
        // cast throws if the LiveData holds no FileObserverModal yet.
        val item = if (variant == 0) service.statusItem else service.businessStatusItem
        service.showStatusNotification(path, item.value as FileObserverModal)
    }
}

class ObserverAdapter(private val observer: (String) -> Unit, private val variant: Int) : Observer<String> {
    /**
     * Adapts a plain Kotlin function to the androidx Observer interface, so it can be passed to
     * LiveData.observe.
     */
    override fun onChanged(value: String) = observer(value)
}

/** Saves the new status like the Save button does, then posts the "Auto Save" notification. */
class AutoSaveTask(
    private val service: NotificationService,
    private val file: File,
    private val notificationId: Int,
    private val notification: android.app.Notification,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The copy runs on the IO dispatcher, and the notification is posted only after it
            // returns, so a save that throws shows no Auto Save notification.
            withContext(Dispatchers.IO) {
                StatusFileSaver.saveStatus(service, StatusAction(Uri.fromFile(file).toString()), StatusType.STATUS)
            }
            ActivityHelper.notificationManager(service).notify(notificationId, notification)
        } catch (e: IOException) {
            Logger.logError(e)
        }
    }
}

object BootScheduler {
    /**
     * Does no work itself; it returns whatever WorkManagerCompat.initialize returns.
     */
    @JvmStatic
    fun schedule(context: Context) = WorkManagerCompat.initialize(context)
}

/** 2: the payload of a push, handed on for the logs. */
class PushDataTask(
    private val data: Map<String, String>,
    private val service: FirebasePushService,
    completion: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * The data map is logged exactly as received, and nothing else happens.
     */
    override suspend fun invoke(scope: CoroutineScope) = Logger.logInfo("Push data", data)
}

/** Posts a push or pulled notification through FirebaseWorker: update → update notice, else the home screen. */
fun Context.createAndShowNotification(title: String, message: String, isUpdate: Boolean, isStickers: Boolean) {
    // These keys must match the ones FirebaseWorker reads from its input Data; the two flags are
    // stored as Boolean values.
    val input = workDataOf("title" to title, "message" to message, "isUpdate" to isUpdate, "isStickers" to isStickers)
    // enqueue returns at once, and the notification appears only when WorkManager runs the worker;
    // WorkManager keeps the request across process death.
    WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.Builder(FirebaseWorker::class.java).setInputData(input).build())
}

object PushNotifier {
    @JvmStatic
    fun showNotification(context: Context, title: String, body: String, isUpdate: Boolean, isStickers: Boolean) =
        context.createAndShowNotification(title, body, isUpdate, isStickers)
}

/** The come-back reminder (ComeBackNotification); both callers pass false. */
object EngagementHelper {
    @JvmStatic
    fun showEngagement(flag: Boolean, context: Context) {
        // Each call builds a new request with no unique name, so two calls queue two reminders.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(ComeBackNotification::class.java))
    }
}

/**
 * HOUR_OF_DAY runs 0 to 23 in the device's default time zone, and the range 10..22 is inclusive,
 * so 22:59 passes and 23:00 fails.
 */
object ProductiveHours {
    /** 10:00 to 22:59, the hours the come-back reminder keeps to. */
    @JvmStatic
    fun isProductiveHour() = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) in 10..22
}

object AppConfig {
    /** With notification access granted, asks the system to reconnect the listener when it is not connected. */
    @JvmStatic
    fun ensureSystemListenerRunning(context: Context) {
        // Access counts as granted when this package appears in the system's list of enabled
        // listener packages.
        val granted = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
        // requestRebind exists only from API 24, so below that nothing is requested even when
        // access is granted and the listener is disconnected.
        if (granted && !SystemListener.isListenerConnected && Build.VERSION.SDK_INT >= 24) {
            NotificationListenerService.requestRebind(ComponentName(context, SystemListener::class.java))
        }
    }

    /** Ads are removed (the app start read the purchase). */
    @JvmStatic
    fun isAdFree() = AppContentPreloader.isAdRemoved

    @JvmStatic
    fun getFlag(key: String, default: Boolean) = runCatching { FirebaseRemoteConfig.getInstance().getBoolean(key) }.getOrDefault(default)

    /**
     * Has no default and no catch: an unset key reads false, and any exception reaches the caller.
     */
    @JvmStatic
    fun isFlagEnabled(key: String) = FirebaseRemoteConfig.getInstance().getBoolean(key)
}

/** Runs an ad task on the main thread, where ads load; a failure is logged. */
object Guards {
    @JvmStatic
    fun runAsync(task: Runnable) {
        // Each call makes a new main-looper Handler. The task always runs on a later pass of the
        // loop, never inline, even when called from the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                task.run()
            } catch (e: Exception) {
                // Only Exception is caught; an Error still propagates on the main thread.
                Logger.logError(e)
            }
        }
    }
}

/** 0: loads the app-open ad; 1 and 4: makes the app-open ad first; 3: loads the splash interstitial. */
class AdPreloadTask(private val app: BaseApp, private val variant: Int) : Runnable {
    override fun run() {
        // Variants 3 and 0 have their own branches. Every other value, including 1 and 4, replaces
        // BaseApp's app-open ad with a new instance before loading, so the old instance is
        // dropped.
        when (variant) {
            3 -> InterstitialAdManager.load(app)
            0 -> app.getAppOpenAdInstance().loadAd()
            else -> {
                app.setAppOpenAdInstance(AppOpenAd(app))
                app.getAppOpenAdInstance().loadAd()
            }
        }
    }
}

/** 1: loads the app-open ad. */
class AppOpenAdTask(private val adManager: AppOpenAd, private val variant: Int) : Runnable {
    /**
     * Loads on the instance passed at construction, which need not be the one BaseApp holds at run
     * time.
     */
    override fun run() = adManager.loadAd()
}

/** The splash interstitial is the one InterstitialAdManager holds. */
object AdBackgroundController {
    fun isInteractiveAdReady() = InterstitialAdManager.isLoaded()
}

/** In-memory caches the cleanup worker drops. */
object CacheManager {
    /**
     * Typed Any, so readers must cast the value back to whatever type was stored.
     */
    @JvmField
    var primaryCache: Any? = null

    @JvmField
    var secondaryCache: Any? = null

    /**
     * Kept apart from secondaryCache, so readers check this flag rather than testing the cache for
     * null.
     */
    @JvmField
    var secondaryCacheReady = false
}

/**
 * Read from the generated BuildConfig, so it is fixed when the app is built.
 */
val appVersionCode get() = BuildConfig.VERSION_CODE

fun Context.isNetworkAvailable() = ActivityHelper.isOnline(this)

/** GETs the URL; -Dupdates.endpoint=http://127.0.0.1:port replaces its https://updates.example host. */
fun Context.getResponseBlocking(url: String): String =
    PrimitiveKt.fetchUrlContent(System.getProperty("updates.endpoint")?.let { url.replace("https://updates.example", it) } ?: url)
