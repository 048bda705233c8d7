/*
 * Each helper wraps one Play or Jetpack service and keeps what it learns where others can read it.
 * Update info flows from UpdateHelper through AppEvents.updates to the blank activity's
 * ActivityCallback, which starts Play's flow and closes. Product details flow from the billing
 * connection into a map that getPrice and purchase read, and a finished purchase flows into the
 * purchase store and the registered home screen. WorkManagerCompat must come first for scheduling,
 * since it initializes WorkManager before WorkManagerFactory fetches the instance. AppOpenAd keeps
 * at most one ad in the fields of its base.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.brarelix.aoa.base.BaseAdManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.BlankActivity
import com.brarelix.saveit.work_manager.workers.EngagementWorker
import com.brarelix.saveit.work_manager.workers.SystemListenerWorker
import com.brarelix.saveit.work_manager.workers.ads.AdPreloadWorker
import com.brarelix.saveit.work_manager.workers.ads.AppOpenAdWorker
import com.brarelix.saveit.work_manager.workers.misc.CacheCleanupWorker
import com.brarelix.saveit.work_manager.workers.misc.ManagedUpdateWorker
import com.brarelix.saveit.work_manager.workers.misc.PullNotificationsWorker
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

// The helpers BaseApp makes lazily, and the app start's ads, purchases and WorkManager setup.

/** Owns the app's notification channels. */
class AppNotificationManager(private val context: Context) {
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    /**
     * NotificationChannel exists only from API 26, so callers must check the version first.
     */
    @RequiresApi(26)
    fun createNotificationChannels() {
        // Creating a channel that already exists keeps the user's settings for it, so repeated
        // calls only refresh the names.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(
                    "StatusesDefaultNotificationChannel",
                    context.getString(R.string.channel_statuses_default),
                    NotificationManager.IMPORTANCE_DEFAULT
                ),
                NotificationChannel(
                    "StatusesHighNotificationChannel",
                    context.getString(R.string.channel_statuses_high),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        )
    }
}

/** Asks Play for the in-app review info ahead of time; the screens launch the review with it. */
class ReviewHandler(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("reviewHandler", Context.MODE_PRIVATE)

    /**
     * Written from the review task's completion listener and read by the screens, hence volatile.
     */
    @Volatile
    var reviewInfo: ReviewInfo? = null
        private set

    /** Where the review screen's result is delivered. */
    val serviceHelper = ServiceHelper()

    class ServiceHelper {
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        val handler = Handler(Looper.getMainLooper())
    }

    init {
        // Asked once, at construction; a failed request leaves reviewInfo null and is not retried
        // here.
        ReviewManagerFactory.create(context).requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) reviewInfo = task.result
        }
    }
}

/**
 * Play in-app updates. An update Play lets the app install at once is posted to AppEvents.updates and
 * run by BlankActivity, the activity Play's update flow needs.
 */
class UpdateHelper(private val context: Context) {
    private val appUpdateManager = AppUpdateManagerFactory.create(context)

    /** Asks Play for an update; [otherwise] runs when there is none to install in-app. */
    fun checkForUpdate(otherwise: () -> Unit) {
        // Only a success listener is added, so if Play cannot be asked, neither branch runs and
        // otherwise is not called.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Posted before the activity starts, so its observer receives this info as the
                // value LiveData already holds.
                AppEvents.updates.value = info
                // NEW_TASK is required because the context may not be an activity.
                context.startActivity(Intent(context, BlankActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else otherwise()
        }
    }

    /**
     * IMMEDIATE matches the type that checkForUpdate tested; 999 is the request code the result
     * comes back under.
     */
    fun startUpdateFlow(info: AppUpdateInfo, activity: Activity) =
        appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 999)
}

/** The app's update events. */
object AppEvents {
    /** Play's update info, posted when an update can be installed in-app. */
    @JvmField
    val updates = MutableLiveData<AppUpdateInfo>()
}

/** 1: the blank activity runs Play's update flow for the posted update, then closes. */
class ActivityCallback(private val activity: Activity, private val variant: Int) : Observer<AppUpdateInfo> {
    override fun onChanged(value: AppUpdateInfo) {
        // Without a BaseApp no flow starts, but the activity still finishes below.
        activity.findBaseApp()?.updateHelper?.startUpdateFlow(value, activity)
        // Finished right after the flow starts, so the blank activity never stays on screen.
        activity.finish()
    }
}

/**
 * Play Billing for the app's products: their prices, their purchase flow, and a completed purchase
 * stored in "purchasesDataStore" and handed to the home screen registered by its ActivityObserver.
 * The sticker screen knows it as `billingManager`.
 */
class InAppPurchasesHandler(private val context: Context) : PurchasesUpdatedListener {
    /**
     * Filled by the product query and keyed by product id; empty until the store answers.
     */
    private val productDetails = HashMap<String, ProductDetails>()
    /**
     * The home screen to tell about purchases; null while none is registered.
     */
    private var mainActivity: MainActivity? = null
    /**
     * The handler itself is the purchases listener, so every purchase result reaches
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup leaves the map empty, so getPrice gives null and purchase returns
                // at once.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                // One in-app entry per BillingProduct value, all requested in a single query.
                val products = BillingProduct.values().map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId)
                        .setProductType(BillingClient.ProductType.INAPP).build()
                }
                // Each returned product is stored under its id, replacing any earlier entry; an
                // empty list stores nothing.
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { _, list ->
                    list.forEach { productDetails[it.productId] = it }
                }
            }

            // A lost connection is not restarted here, and products already fetched stay in the
            // map.
            override fun onBillingServiceDisconnected() {}
        })
    }

    fun registerMainActivity(activity: MainActivity) {
        mainActivity = activity
    }

    fun unregisterMainActivity(activity: MainActivity) {
        // Only the registered instance can clear the slot. For example, an old screen that
        // unregisters after a new one registered leaves the new one in place.
        if (mainActivity === activity) mainActivity = null
    }

    /** The store's price of the product, or null while the store has not offered it. */
    fun getPrice(product: BillingProduct) = productDetails[product.productId]?.oneTimePurchaseOfferDetails?.formattedPrice

    /** Starts the store's purchase flow; a product the store has not offered cannot be bought. */
    fun purchase(activity: Activity, product: BillingProduct) {
        // A product the store has not yet returned makes this do nothing, without any message.
        val details = productDetails[product.productId] ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Any result other than OK, such as a user cancel, stops here.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        // Only completed purchases that include REMOVE_ADS pass; pending purchases and other
        // products are dropped here.
        purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && BillingProduct.REMOVE_ADS.productId in it.products }
            ?.forEach { purchase ->
                context.purchaseStore().getPreferences().edit().putBoolean("isAdRemoved", true).apply()
                // The flag is stored first, so the purchase is still recorded when no home screen
                // is registered.
                runOnMain { mainActivity?.handlePurchase(purchase, true) }
            }
    }
}

class LocalUpdateHelper(private val context: Context)

class GlobalNotificationHelper(val context: Context)

/** Runs the app's work through WorkManager. */
class WorkmanagerCompatHandler(private val workManager: WorkManager) {
    /** Enqueues the app's periodic work, each first run one period from now; work already enqueued is kept. */
    fun schedulePeriodicWork() {
        // The period is in hours for each worker; for example, SystemListenerWorker runs every
        // hour and EngagementWorker every 24.
        enqueue(EngagementWorker::class.java, 24)
        enqueue(ManagedUpdateWorker::class.java, 12)
        enqueue(PullNotificationsWorker::class.java, 12)
        enqueue(CacheCleanupWorker::class.java, 24)
        enqueue(SystemListenerWorker::class.java, 1)
        enqueue(AdPreloadWorker::class.java, 4)
        enqueue(AppOpenAdWorker::class.java, 4)
    }

    private fun enqueue(worker: Class<out ListenableWorker>, hours: Long) {
        // The first run waits one full period: ManagedUpdateWorker first runs about 12 hours after
        // it is enqueued, then every 12.
        val request = PeriodicWorkRequest.Builder(worker, hours, TimeUnit.HOURS).setInitialDelay(hours, TimeUnit.HOURS).build()
        // The unique name is the worker's simple class name. With KEEP, a repeat call leaves the
        // existing schedule and its timing alone, so the initial delay applies only when the work
        // was not yet enqueued.
        workManager.enqueueUniquePeriodicWork(worker.simpleName, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}

/**
 * Starts WorkManager once (the library manifests are not merged, so its own initializer does not
 * run) and schedules the app's periodic work.
 */
object WorkManagerCompat {
    @JvmStatic
    fun initialize(context: Context) {
        // Initializing WorkManager a second time is an error, so this check lets initialize run on
        // every start.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        // Runs on every call; KEEP in the handler leaves existing schedules unchanged.
        WorkManagerFactory.create(context).schedulePeriodicWork()
    }
}

object WorkManagerSetup {
    @JvmStatic
    fun init(context: Context) = WorkManagerCompat.initialize(context)
}

object WorkManagerFactory {
    /**
     * Valid only after WorkManager is initialized, which WorkManagerCompat does first.
     */
    @JvmStatic
    fun create(context: Context) = WorkmanagerCompatHandler(WorkManager.getInstance(context))
}

/** Starts the Mobile Ads SDK off the main thread. */
object AdsSdk {
    @JvmStatic
    fun initialize(scope: ActivityHelper.AppScope) {
        // Returns at once; initialization runs on an IO thread of the shared scope, using the
        // application context.
        scope.launch(Dispatchers.IO) { MobileAds.initialize(scope.context) }
    }
}

/** The app-open ad the app shows on start; the base loads it on every resume of the app. */
open class AppOpenAd @JvmOverloads constructor(application: Application, adConfig: AdConfig = AdConfig()) :
    BaseAdManager(application, adConfig) {
    @JvmField
    var fullScreenCallback: FullScreenContentCallback? = null

    /** Whether a load has delivered an ad (appOpenAd). */
    fun isLoaded() = appOpenAd != null

    fun isAdAvailable() = isLoaded()

    override fun loadAd() {
        // At most one load runs at a time, and a held ad is kept rather than replaced until
        // appOpenAd is cleared.
        if (isLoading || appOpenAd != null) return
        isLoading = true
        // Uses the base's application, ad unit and request; the callbacks only update the two
        // fields.
        com.google.android.gms.ads.appopen.AppOpenAd.load(application, adUnitId, adRequest,
            object : com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: com.google.android.gms.ads.appopen.AppOpenAd) {
                    appOpenAd = ad
                    isLoading = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // A failed load only clears the flag, so the next loadAd tries again.
                    isLoading = false
                }
            })
    }
}

/**
 * The Remove-Ads purchase as the billing client has it cached. No billing client runs in this
 * build (Play Billing is a stand-in), so nothing is cached and the answer is: not purchased.
 */
object Purchases {
    /**
     * The context is not read, and every call returns false.
     */
    @JvmStatic
    fun isPurchased(context: Context) = false
}
