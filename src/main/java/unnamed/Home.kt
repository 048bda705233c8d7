/*
 * Holds the home screen's wiring and a set of app-wide helpers. The activity inflates
 * ActivityMainBinding and fills TabPagerAdapter with one fragment, title and icon per tab. It gets
 * its BackPressDialog from prepareActivity, and ActivityObserver ties the screen to the purchases
 * handler for as long as the screen exists. BannerPreloader, BannerRegistry,
 * NotificationPermission and PromoManager are process-wide singletons that any screen can read or
 * change, so they hold views only through weak references. The top-level functions wrap
 * lifecycle-bound coroutines, preferences, API level checks and posting to the main thread, and
 * every dialog here is shown through showDialogSafely.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.BuildConfig
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/** View binding of res/layout/activity_main.xml. */
class ActivityMainBinding(
    val root: DrawerLayout,
    val toolbarStub: ToolbarStubBinding,
    val tabLayout: TabLayout,
    val viewPager: ViewPager2,
    val adContainerViewHolder: FrameLayout,
    val recoverMessages: ExtendedFloatingActionButton,
    val navigationView: NavigationView
) {
    companion object {
        /**
         * Inflates without a parent, so the caller must set root as its content view. The cast
         * fails unless the layout's root is a DrawerLayout, and each findViewById relies on that
         * id being in this layout.
         */
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(
                root, ToolbarStubBinding(root.findViewById(R.id.toolbarStub)), root.findViewById(R.id.tabLayout),
                root.findViewById(R.id.viewPager), root.findViewById(R.id.adContainerViewHolder),
                root.findViewById(R.id.recoverMessages), root.findViewById(R.id.navigationView)
            )
        }
    }
}

/** View binding of res/layout/toolbar_stub.xml. */
class ToolbarStubBinding(val root: Toolbar)

/** The home screen's tabs: a fragment, a title and an icon each. */
class TabPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * The three lists are parallel: index i of each describes tab i. addFragment keeps this true
     * by appending to all three together.
     */
    val fragments = ArrayList<Fragment>()
    val titles = ArrayList<String>()
    val icons = ArrayList<Int>()

    fun addFragment(fragment: Fragment, title: String, @DrawableRes icon: Int) {
        fragments.add(fragment)
        titles.add(title)
        icons.add(icon)
    }

    override fun getItemCount() = fragments.size
    /**
     * Returns the instance that was added at that position, not a new one; position runs from 0 to
     * getItemCount() - 1.
     */
    override fun createFragment(position: Int) = fragments[position]
}

/** Watches the home screen's lifecycle; its callers give it no job of its own. */
/** Registers the home screen it observes with the purchases handler while it exists, so a completed purchase reaches it. */
class ActivityObserver : DefaultLifecycleObserver {
    /**
     * The owner must be a MainActivity or the cast throws. The registration lasts from onCreate to
     * onDestroy of the same activity.
     */
    override fun onCreate(owner: LifecycleOwner) = (owner as MainActivity).billingManager.registerMainActivity(owner)

    override fun onDestroy(owner: LifecycleOwner) = (owner as MainActivity).billingManager.unregisterMainActivity(owner)
}

/** The exit confirmation shown on Back from the first tab. */
class BackPressDialog(private val activity: Activity) {
    fun show() {
        // The dialog is not cancelable, so Back or a touch outside does nothing and only the two
        // buttons close it.
        showDialogSafely(
            MaterialAlertDialogBuilder(activity)
                .setCancelable(false)
                .setTitle("Sure to Exit?")
                .setPositiveButton("Stay") { dialog, _ -> dialog.dismiss() }
                .setNegativeButton("Exit") { dialog, _ ->
                    dialog.dismiss()
                    // The dialog is dismissed before finish so that its window doesn't outlive the
                    // activity.
                    activity.finish()
                },
            activity
        )
    }
}

/** The main screen's banner, when one was loaded before the screen opened. */
object BannerPreloader {
    /**
     * All four flags start false. They are plain static fields (JvmField), so Java code reads and
     * writes them directly.
     */
    @JvmField var failed = false
    @JvmField var loading = false
    @JvmField var cancelled = false
    @JvmField var consumed = false
    /**
     * A weak reference never keeps the banner view, or the context it holds, alive. get() returns
     * null once the view is collected, and this reference starts empty.
     */
    @JvmField val bannerRef = WeakReference<AdContainerView>(null)
    /**
     * Null until something sets it, so callers must check before invoking it.
     */
    @JvmField var onLoaded: (() -> Unit)? = null
}

/** Which placement each banner serves. */
object BannerRegistry {
    /**
     * Keyed by placement, so registering a second banner for the same placement replaces the
     * first. The values are weak, so an entry stays after its view is collected but then yields
     * null.
     */
    val placements = HashMap<String, WeakReference<AdContainerView>>()

    fun register(banner: AdContainerView, placement: String, isMedia: Boolean) {
        placements[placement] = WeakReference(banner)
    }
}

/**
 * granted starts false and is only read or set by code outside this object.
 */
object NotificationPermission {
    @JvmField var granted = false
}

/** The interstitial shown on Back between tabs, once one has been loaded into it. */
object PromoManager {
    /**
     * A single Promo serves the whole process; whatever loads the interstitial stores it in
     * promo.ad.
     */
    val promo = Promo()

    class Promo {
        var ad: InterstitialAd? = null

        // True only while an interstitial is stored and not yet shown.
        fun isReady() = ad != null

        fun show(activity: Activity, then: () -> Unit) {
            // With no ad, then runs at once, so callers can always pass their next step through
            // here. The ad is cleared before it is shown, so each interstitial shows at most once,
            // and then runs only when it is dismissed.
            val ad = ad ?: return then()
            this.ad = null
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = then()
            }
            ad.show(activity)
        }
    }
}

/** Set by the settings screen while it is open; it signals changed settings. */
var preferenceChangesRef = WeakReference<LiveData<String>>(null)

fun prepareActivity(activity: MainActivity) {
    // Must run before the activity shows the exit dialog, because backPressDialog is set only
    // here.
    activity.backPressDialog = BackPressDialog(activity)
}

fun registerObserver(owner: LifecycleOwner, observer: LifecycleObserver) = owner.lifecycle.addObserver(observer)

/**
 * repeatOnLifecycle starts block each time the owner reaches state and cancels it when the owner
 * drops below that state. The outer launch lasts until lifecycleScope ends at destroy.
 */
fun repeatOnState(owner: LifecycleOwner, state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit) {
    owner.lifecycleScope.launch { owner.repeatOnLifecycle(state, block) }
}

/**
 * The job is cancelled when the ViewModel is cleared, so work started here doesn't outlive the
 * screen's data.
 */
fun launchOn(viewModel: ViewModel, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit) =
    viewModel.viewModelScope.launch(dispatcher, block = block)

fun Context.defaultPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

/**
 * With MODE_PRIVATE only this app reads the file, and the same name always gives the same file.
 */
fun preferences(context: Context, name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * For example, isAtleast(30) is true on API 30 and above and false on 29.
 */
fun isAtleast(sdk: Int) = Build.VERSION.SDK_INT >= sdk

/**
 * Build.VERSION_CODES.R is API 30.
 */
fun isAtleastRed() = isAtleast(Build.VERSION_CODES.R)

fun isDebugBuild() = BuildConfig.DEBUG

fun logError(throwable: Throwable) = log(throwable)

fun notificationHelper(context: Context) = context.getAppContainer().globalNotificationHelper

/**
 * Always posts to the main looper, so block runs on the main thread whichever thread calls this.
 * The returned Boolean is false if the post failed.
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) = Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)

fun runOnMain(block: () -> Unit) {
    // On the main thread, block runs at once, before this returns. From any other thread it is
    // queued and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

/** Shows the dialog unless the activity is already going away. */
fun showDialogSafely(builder: MaterialAlertDialogBuilder, activity: Activity) {
    // Showing a dialog for an activity that is finishing or destroyed can throw, because its
    // window is gone; in that case the dialog is silently dropped.
    if (!activity.isFinishing && !activity.isDestroyed) builder.show()
}

fun styleSnackbar(snackbar: Snackbar) {
    // Only the action button's text color changes, taken from colorAccent in the snackbar's own
    // context.
    snackbar.setActionTextColor(snackbar.context.getColor(R.color.colorAccent))
}
