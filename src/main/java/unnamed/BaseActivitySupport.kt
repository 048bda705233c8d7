/*
 * Helpers shared by the activities: Back handling, a view-pool lifecycle hook, access to BaseApp
 * and its helpers, storage and purchase checks, error logging, and listeners for the in-app review
 * flow. BundleWrapper lets a Bundle pass where a CharSequence is expected and turns it into text
 * only when its characters are first read. ReviewResultReceiver completes a TaskCompletionSource
 * whatever the result code. ReviewCompletionListener marks the review as given on any completion,
 * and failures go to log.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.ResultReceiver
import android.util.Base64
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.helpers.ViewPoolStub
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** The shared RecycledViewPool holder of the status screens. */
typealias ViewPool = ViewPoolStub

/** Any class of the app's own class loader. */
typealias BundleClassHolder = BundleWrapper

/** Hands Back (button or gesture) to the activity's onBackPressedCompat(). */
class BackPressCallback(private val activity: BaseActivity) : OnBackPressedCallback(true) {
    /**
     * Created enabled (true), so it intercepts Back for as long as it stays registered.
     */
    override fun handleOnBackPressed() = activity.onBackPressedCompat()
}

/**
 * Carries a saved-state Bundle as one CharSequence: the Bundle itself while the state stays in
 * memory, and Base64 text of its marshalled Parcel once it is written out.
 */
class BundleWrapper(val bundle: Bundle) : CharSequence {
    /**
     * Built once, on first access. No Parcel is made until length, get, subSequence or toString is
     * called.
     */
    private val text by lazy {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        // Flag 0 is Base64.DEFAULT, which wraps the output at 76 characters and ends it with a
        // newline. The Parcel goes back to the pool after marshalling.
        Base64.encodeToString(parcel.marshall(), 0).also { parcel.recycle() }
    }

    override val length get() = text.length
    override fun get(index: Int) = text[index]
    override fun subSequence(startIndex: Int, endIndex: Int) = text.subSequence(startIndex, endIndex)
    override fun toString() = text
}

/**
 * The pool is a LifecycleObserver, so it receives this owner's lifecycle events until it is
 * removed.
 */
fun LifecycleOwner.attachViewPool(pool: ViewPool) = lifecycle.addObserver(pool)

fun Context.findBaseApp(): BaseApp? = applicationContext as? BaseApp

/**
 * Unlike findBaseApp, this casts without checking, so a non-BaseApp context throws
 * ClassCastException. Each call creates a new container.
 */
fun Context.getAppContainer() = AppContainer(applicationContext as BaseApp)

/** The app-wide helpers, as the screens reach them. */
class AppContainer(val app: BaseApp) {
    fun getNotificationHandler() = app.appNotificationManager
    val globalNotificationHelper get() = app.globalNotificationHelper
}

/** Storage access: the persisted status-folder tree URI from Android 11 on, else the permission. */
fun Context.hasStorageAccess(): Boolean =
    if (isAtleast(30)) !preferences(this, "persistedTreeUri").getString("uri", "").isNullOrEmpty()
    else checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0

fun log(throwable: Throwable) {
    // Writes the throwable to the device log and records it in Crashlytics as a non-fatal.
    Log.w("SaveIt", throwable)
    FirebaseCrashlytics.getInstance().recordException(throwable)
}

/** The purchases the app has stored ("purchasesDataStore"). */
class PurchaseStore(private val context: Context) {
    fun getPreferences(): SharedPreferences = preferences(context, "purchasesDataStore")
    /**
     * A missing key reads false, so ads count as present until a purchase is stored.
     */
    fun isAdRemoved() = getPreferences().getBoolean("isAdRemoved", false)
}

fun Context.purchaseStore() = PurchaseStore(this)

/** Completes the review task when the review screen reports back. */
class ReviewResultReceiver(handler: Handler, private val source: TaskCompletionSource<Void>) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Every result code completes the task successfully with null, and resultData is ignored.
        source.setResult(null)
    }
}

/** Remembers that the review flow ran, so it is not asked for again. */
class ReviewCompletionListener(
    private val reviewHandler: ReviewHandler,
    private val variant: Int,
    private val plugSource: String
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // The flag is set on any completion, failed ones included, because the task's success is
        // not checked; apply writes asynchronously.
        reviewHandler.preferences.edit().putBoolean("hasGivenReview", true).apply()
        Log.i("SaveIt", "review flow completed ($plugSource)")
    }
}

class ReviewFailureListener(private val reviewHandler: ReviewHandler) : OnFailureListener {
    override fun onFailure(exception: Exception) = log(exception)
}
