/*
 * Supports the status viewer, which pages through the statuses one tab passed to it. IntentHolder
 * and StatusItem travel as Serializable extras. StatusesPagerAdapter hands the pager its items a
 * few at a time and owns the single playing ExoPlayer through VideoViewHolder. PageChangeListener
 * grows the loaded range and switches playback on each page change. The click listener saves,
 * reposts or shares the status on screen, and statusShareIntent turns file URIs into FileProvider
 * URIs so other apps can read them.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.viewers.StatusViewerActivity
import com.brarelix.saveit.utils.extensions.PrimitiveKt
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.Serializable
import kotlin.coroutines.Continuation

/** What StatusViewerActivity is opened with (extra "intentHolder"). */
class IntentHolder(val isVideo: Boolean, val withTask: Boolean, val position: Int, val appType: String) : Serializable

/** One page of the status viewer (extra "statusItems"). */
class StatusItem(val fileName: String, val uri: String) : Serializable

/** View binding of res/layout/activity_status_viewer.xml. */
class StatusViewerLayoutBinding(
    val root: CoordinatorLayout,
    val adContainerView: AdContainerView,
    val coordinator: CoordinatorLayout,
    val floatingMenu: FloatingActionMenu,
    val repost: FloatingActionButton,
    val save: FloatingActionButton,
    val share: FloatingActionButton,
    val statusContentPager: ViewPager2
)

object AppUtils {
    /** The viewers' shared audio focus request (API 26+). */
    var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Writes to Logcat at debug level, under the same tag Logger uses.
     */
    fun log(message: String) = Log.d("SaveIt", message)

    fun reportException(throwable: Throwable) = log(throwable)
}

/** The viewer's banner placement: the same registration as BannerRegistry's. */
object BannerAds {
    /**
     * Returns the object itself, so callers can reach it through instance.
     */
    val instance get() = this

    /**
     * Forwards to BannerRegistry, so the media type is the placement key and a later banner for
     * the same type replaces an earlier one.
     */
    fun setup(banner: AdContainerView, mediaType: String, isBusiness: Boolean) = BannerRegistry.register(banner, mediaType, isBusiness)
}

/** Runs the viewer's task when it was opened with one (IntentHolder.withTask). */
object ActivityTasks {
    val instance get() = this

    /**
     * Runs the callback at once, on the calling thread.
     */
    fun start(activity: Activity, callback: TaskCallback) = callback()
}

/** The viewer task's callback; its callers give variant 28 no work of its own. */
class TaskCallback(private val variant: Int) : () -> Unit {
    override fun invoke() {}
}

object DelayedTasks {
    /**
     * Runs block on the main thread after delayMillis.
     */
    fun runAfter(delayMillis: Long, block: () -> Unit) = postDelayed(delayMillis, block)
}

object LifecycleScopes {
    /**
     * Through repeatOnState, the block restarts each time the owner reaches state and is cancelled
     * when the owner drops below it.
     */
    fun launchWhen(owner: LifecycleOwner, state: Lifecycle.State, block: suspend (CoroutineScope) -> Unit) =
        repeatOnState(owner, state) { block(this) }
}

/** The viewer's work while it is resumed; its callers give variant 10 no work of its own. */
class SuspendAction(
    private val activity: StatusViewerActivity,
    private val continuation: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

object SnackbarStyler {
    /**
     * Applies the same styling as styleSnackbar, which changes only the action text color.
     */
    fun style(snackbar: Snackbar) = styleSnackbar(snackbar)
}

/** Moves the viewer's menu back to where it was once the snackbar is gone. */
class SnackbarCallback(private val activity: StatusViewerActivity, private val y: Float, private val variant: Int) :
    BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        // Whatever ended the snackbar, the menu animates back to y.
        activity.activityBinding.floatingMenu.animate().translationY(y)
    }
}

/** Pages the pager has reached: loads the next one and plays the video or audio on screen. */
class PageChangeListener(private val variant: Int, private val activity: StatusViewerActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // Keeps the next page in the adapter: at position 3 it asks for 5 items, indices 0 to 4.
        // loadUpTo never shrinks the range.
        activity.statusesPagerAdapter.loadUpTo(position + 2)
        // Runs after the load, so the page at position is already in the adapter. A page that
        // isn't laid out yet gives no holder here; it is started later by onViewAttachedToWindow.
        activity.statusesPagerAdapter.play(position)
    }
}

/** 2: pause the video on screen, 3: resume it, 4 and 5: show the loaded banner (business, normal). */
class StatusViewerAction(private val activity: StatusViewerActivity, private val variant: Int) : () -> Unit {
    override fun invoke() {
        // Null unless a video or audio page holds a player, so pause and play do nothing on an
        // image page.
        val player = activity.statusesPagerAdapter.currentHolder?.binding?.playerView?.player
        // Variants 2 and 3 act on the player; every other variant shows the banner view.
        when (variant) {
            2 -> player?.pause()
            3 -> player?.play()
            else -> activity.adContainerView.visibility = View.VISIBLE
        }
    }
}

/** The viewer's buttons: 0 saves the status on screen, 1 reposts it to WhatsApp, 2 shares it. */
class StatusViewerClickListener(private val activity: StatusViewerActivity, private val variant: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Does nothing when no status is on screen.
        val status = activity.getCurrentStatus() ?: return
        activity.activityBinding.floatingMenu.close(true)
        // Variant 0 saves on the IO dispatcher, then shows the result on the main thread, where
        // lifecycleScope runs. The job ends if the viewer is destroyed.
        if (variant == 0) activity.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { StatusFileSaver.saveStatus(activity, StatusAction(status.uri), StatusType.STATUS) }
                activity.makeSnackbar("Status Saved")
            } catch (e: Exception) {
                Logger.warn(e.message)
                activity.makeSnackbar("Couldn't save this status")
            }
        } else {
            val intent = statusShareIntent(activity, listOf(Uri.parse(status.uri)), activity.getMediaType().lowercase() + "/*")
            // Variant 2 lets the user pick any app; every other variant goes on to repost.
            if (variant == 2) return activity.startActivity(Intent.createChooser(intent, "Share via"))
            // The target package follows the appType the viewer was opened with. setPackage makes
            // startActivity throw ActivityNotFoundException when that app isn't installed.
            intent.setPackage(if (activity.intentHolder.appType == "business") "com.whatsapp.w4b" else "com.whatsapp")
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                activity.makeSnackbar("WhatsApp is not installed")
            }
        }
    }
}

/** A send of status files; plain files go through the app's FileProvider. */
fun statusShareIntent(context: Context, uris: List<Uri>, mimeType: String): Intent {
    // Only file: URIs are converted, because other apps can't read them directly; content: URIs
    // from the granted tree pass through unchanged. The authority must match the provider the app
    // declares.
    val shared = uris.map {
        if (it.scheme == "file") FileProvider.getUriForFile(context, context.packageName + ".provider", File(it.path!!)) else it
    }
    // A single URI uses ACTION_SEND; any other count, including none, uses ACTION_SEND_MULTIPLE
    // with a list.
    val intent = if (shared.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared[0])
    else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(shared))
    // The read grant lets the receiving app open the content URIs.
    return intent.setType(mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/** A video or audio page of the viewer; only the page on screen holds a player. */
class VideoViewHolder(val binding: Binding) : RecyclerView.ViewHolder(binding.root) {
    class Binding(val root: View, val playerView: StyledPlayerView)

    var uri: Uri? = null

    /**
     * Builds a new player on every call. uri must be set by onBindViewHolder first, or the !!
     * throws.
     */
    fun startPlayback() {
        val player = ExoPlayer.Builder(itemView.context).build()
        binding.playerView.player = player
        player.setMediaItem(MediaItem.fromUri(uri!!))
        player.prepare()
        player.play()
    }

    fun stopPlayback() {
        // Stops the player but keeps it; only release frees it.
        binding.playerView.player?.stop()
    }

    fun release() {
        binding.playerView.player?.release()
        // Clearing the view's player lets a later startPlayback attach a fresh one.
        binding.playerView.player = null
    }
}

/**
 * The viewer's pages: images, and videos and audio on a player. The pager is given the items a
 * few at a time, up to the count loadUpTo names.
 */
class StatusesPagerAdapter(
    private val activity: Activity,
    val isVideo: Boolean,
    private val floatingMenu: FloatingActionMenu
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every item must be a StatusItem, because getItemViewType and onBindViewHolder cast without
     * checking.
     */
    val items = ArrayList<Any>()
    var recyclerView: RecyclerView? = null
    /**
     * The one page holding a player; since startPlayback is called only from play, which releases
     * the previous holder first, at most one page plays at a time.
     */
    var currentHolder: VideoViewHolder? = null
    /**
     * How many items the pager sees. Only loadUpTo raises it, and never above items.size.
     */
    private var loaded = 0

    /**
     * Null for a position outside items; items not yet given to the pager are still returned.
     */
    fun getItem(position: Int) = items.getOrNull(position)

    fun loadUpTo(count: Int) {
        val before = loaded
        // With 10 items and 3 loaded, loadUpTo(5) sets 5 and inserts positions 3 and 4.
        // loadUpTo(20) then sets 10, and loadUpTo(2) changes nothing.
        loaded = maxOf(before, minOf(count, items.size))
        if (loaded > before) notifyItemRangeInserted(before, loaded - before)
    }

    /** Stops the page that played before and plays the one at [position] if it is a video or audio. */
    fun play(position: Int) = play(recyclerView?.findViewHolderForAdapterPosition(position) as? VideoViewHolder)

    private fun play(holder: VideoViewHolder?) {
        // Passing the current holder again is ignored, so a repeated call doesn't restart
        // playback.
        if (holder === currentHolder) return
        // The previous player is released, not just stopped, before the new page starts.
        currentHolder?.release()
        currentHolder = holder
        holder?.startPlayback()
    }

    override fun getItemCount() = loaded

    /**
     * View type is 0 for images and 1 for video and audio, decided by the file name alone.
     */
    override fun getItemViewType(position: Int) =
        if (PrimitiveKt.isImageFileName((items[position] as StatusItem).fileName)) 0 else 1

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Kept so play can look up holders by position; cleared on detach.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = activity.layoutInflater
        if (viewType == 0) return object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_status_image, parent, false)) {}
        val root = inflater.inflate(R.layout.item_status_video, parent, false)
        return VideoViewHolder(VideoViewHolder.Binding(root, root.findViewById(R.id.playerView)))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val uri = Uri.parse((items[position] as StatusItem).uri)
        // Video pages only store the URI here; playback starts when the page is played.
        if (holder is VideoViewHolder) holder.uri = uri else (holder.itemView as ImageView).setImageURI(uri)
    }

    /** The page on screen starts playing once it is shown (also the first page the viewer opens at). */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // The pager's internal RecyclerView has the ViewPager2 as its parent, which gives the
        // current page, so pages attaching off screen don't start.
        if (holder is VideoViewHolder && holder.bindingAdapterPosition == (recyclerView?.parent as? ViewPager2)?.currentItem) play(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Forgetting the current holder first means the next play won't try to release it again.
        if (holder === currentHolder) currentHolder = null
        if (holder is VideoViewHolder) holder.release()
    }
}
