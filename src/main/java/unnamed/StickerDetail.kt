/*
 * Supports the sticker pack detail screen with a view binding, a grid adapter, a progress holder
 * for the Add button, image loading, ad helpers and thin wrappers over app utilities. The adapter
 * Base64-decodes each sticker item into a URL. loadWebPStickerImage then downloads and decodes
 * that image off the main thread before setting it on the view. Progress goes in through
 * postProgress and comes out as button text through collectProgress, with -1 meaning idle. The
 * interstitial manager holds at most one loaded ad, and each show consumes it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.app.BaseApp
import com.brarelix.saveit.ui.activities.stickles.StickerDetailActivity
import com.brarelix.saveit.utils.extensions.PrimitiveKt
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import extensions.isNetAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/** View binding of res/layout/activity_sticker_details.xml. */
class StickerInfoActivityBinding(
    val root: RelativeLayout,
    val adContainerView: AdContainerView,
    val addSticker: MaterialButton,
    val animatedStickerIndicator: ImageView,
    val packName: TextView,
    val snackBarParent: RelativeLayout,
    val premiumStickerIndicator: ImageView,
    val stickerDownloadCounts: TextView,
    val stickerList: RecyclerView,
    val stickerViewCounts: TextView,
    val toolbar: Toolbar,
    val trayImage: ImageView,
)

/** The pack's stickers, three to a row. */
class StickerDetailAdapter(private val activity: Activity, private val stickerPack: QStickerPack) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The grid has one cell for each Base64 item in the pack's sticker list.
     */
    override fun getItemCount() = stickerPack.stickers.items.size

    /**
     * The root of item_sticker must be an ImageView, because binding casts itemView to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.item_sticker, parent, false)) {}

    /**
     * Each item is Base64-decoded into the URL that is then fetched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ImageView).loadWebPStickerImage(stickerPack.isAnimated,
            PrimitiveKt.decodeBase64(stickerPack.stickers.items[position])) { }
    }
}

/** The download progress of the detail screen, shown on its Add button. */
class StickerDetailViewModel(private val activity: StickerDetailActivity) {
    /**
     * -1 means no download is in progress, and values from 0 upward are percentages.
     */
    private val progress = MutableStateFlow(-1)

    fun postProgress(percent: Int) {
        progress.value = percent
    }

    /**
     * A state flow never completes, so this suspends for as long as the collecting scope lives. It
     * must run on the main thread because it writes the button text. For example, postProgress(40)
     * shows the downloading string with 40, and postProgress(-1) brings back the add label.
     */
    suspend fun collectProgress() {
        progress.collect { percent ->
            activity.activityBinding.addSticker.text =
                if (percent < 0) activity.getString(R.string.add_to_whatsapp) else activity.getString(R.string.downloading_stickers, percent)
        }
    }

    /** Back on screen (e.g. from WhatsApp), the button offers adding again. */
    fun refresh() {
        progress.value = -1
    }
}

/** Fetches a sticker or tray image; throws when it cannot. Blocking. */
object stickerDownloader {
    /**
     * The whole response is read into memory, and any network failure throws.
     */
    fun download(url: String): ByteArray = URL(url).readBytes()
}

/** Shows the (first frame of the) image at url, then calls onLoaded. */
fun ImageView.loadWebPStickerImage(isAnimated: Boolean, url: String, onLoaded: () -> Unit) {
    // The download and decode run on the IO dispatcher. Only setting the bitmap and calling
    // onLoaded switch to the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        val bitmap = try {
            stickerDownloader.download(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            // A failed download yields null, and so does decodeByteArray on data it cannot read.
            // In both cases the view keeps its previous image.
            null
        }
        withContext(Dispatchers.Main) {
            if (bitmap != null) setImageBitmap(bitmap)
            // onLoaded runs whether or not a bitmap was set.
            onLoaded()
        }
    }
}

object AdPlacementTracker {
    /**
     * Hands BannerRegistry the banner, its placement name and whether it shows media.
     */
    fun setPlacement(banner: AdContainerView, placement: String, isMedia: Boolean) = BannerRegistry.register(banner, placement, isMedia)
}

object AdProvider {
    /** Loads and shows a rewarded ad; onRewarded runs only when the user earned the reward. */
    fun showRewardedAd(activity: Activity, onRewarded: () -> Unit) {
        RewardedAd.load(activity, activity.getString(R.string.stickers_rewarded), AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                // onRewarded is passed as the reward listener, so dismissing the ad without
                // earning the reward never calls it. A failed load calls nothing.
                override fun onAdLoaded(ad: RewardedAd) = ad.show(activity) { onRewarded() }
            })
    }
}

/** The interstitial shown before a sticker pack download, once one has been loaded. */
object InterstitialAdManager {
    /**
     * Returns the object itself, for callers that ask for an instance.
     */
    val instance get() = this
    private var ad: InterstitialAd? = null

    fun isLoaded() = ad != null

    fun load(context: Context) {
        // No load starts while an ad is held. After a failed load ad stays null, so the next call
        // tries again.
        if (ad == null) InterstitialAd.load(context, context.getString(R.string.stickers_interstitial), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(loaded: InterstitialAd) {
                    ad = loaded
                }
            })
    }

    fun show(activity: Activity, onClosed: () -> Unit) {
        // With no loaded ad, onClosed runs at once so the caller's download can go ahead.
        val shown = ad ?: return onClosed()
        // The field is cleared before showing because an interstitial is shown only once. The next
        // load fetches a new one.
        ad = null
        shown.fullScreenContentCallback = object : FullScreenContentCallback() {
            // onClosed runs only when the ad is dismissed.
            override fun onAdDismissedFullScreenContent() = onClosed()
        }
        shown.show(activity)
    }
}

object AnalyticsHolder {
    val analytics get() = Analytics.firebaseAnalytics
}

/** An analytics event with one parameter. */
typealias AnalyticsEvent = EventParams

/** The app's in-app products by their store ids; REMOVE_ADS is "remove_ads". */
enum class BillingProduct(val productId: String) { REMOVE_ADS("remove_ads") }

/** The app's purchases handler. */
val Context.billingManager get() = (applicationContext as BaseApp).inAppPurchasesHandler

val Context.connectedToInternet get() = isNetAvailable()

fun Snackbar.applyStyle() = styleSnackbar(this)

fun MaterialAlertDialogBuilder.showSafely(activity: Activity) = showDialogSafely(this, activity)

/**
 * Runs block through repeatOnState for this owner and state.
 */
fun LifecycleOwner.launchOnLifecycle(state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit) = repeatOnState(this, state, block)
