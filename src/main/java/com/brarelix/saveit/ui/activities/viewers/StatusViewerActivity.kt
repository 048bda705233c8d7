/*
 * Shows a swipeable viewer of saved statuses, fed by a list from the launching intent or by a
 * shared static fallback list. onCreate binds the layout, reads the IntentHolder and the list,
 * fills a StatusesPagerAdapter and shows the ViewPager2 at the requested position. The ad banner,
 * the floating menu's save, share and repost buttons and the lifecycle hooks all act through the
 * pager and the adapter. For video viewers the activity requests audio focus on creation and gives
 * it back on destroy, when it also stops and releases the player of the page on screen.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.snackbar.Snackbar
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.extensions.dpToPx
import com.brarelix.saveit.utils.extensions.isAudioFileName
import unnamed.ActivityTasks
import unnamed.AppUtils
import unnamed.BannerAds
import unnamed.BuildInfo
import unnamed.DelayedTasks
import unnamed.IntentHolder
import unnamed.LifecycleScopes
import unnamed.PageChangeListener
import unnamed.SnackbarCallback
import unnamed.SnackbarStyler
import unnamed.StatusItem
import unnamed.StatusViewerAction
import unnamed.StatusViewerClickListener
import unnamed.StatusViewerLayoutBinding
import unnamed.StatusesPagerAdapter
import unnamed.SuspendAction
import unnamed.TaskCallback
import unnamed.VideoViewHolder
import java.io.Serializable

class StatusViewerActivity : BaseActivity() {

    /**
     * Bundle key shared by the SDK 33+ and the older getSerializable branches, so both read the
     * same extra.
     */
    private val statusItemsKey = "statusItems"

    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    lateinit var statusesPagerAdapter: StatusesPagerAdapter
    lateinit var activityBinding: StatusViewerLayoutBinding

    lateinit var intentHolder: IntentHolder
    val adContainerView: AdContainerView get() = activityBinding.adContainerView

    init {
        // Work that runs while the activity is in the RESUMED state
        LifecycleScopes.launchWhen(this, Lifecycle.State.RESUMED, SuspendAction(this, null, 10))
    }

    /**
     * Audio wins over the intent flag: if the page on screen has a file name that isAudioFileName
     * accepts, the result is "Audio" even in a video viewer. Otherwise it is "Video" or "Image".
     * If there is no current status, the intent flag decides.
     */
    fun getMediaType(): String {
        return getCurrentStatus()?.let { if (it.fileName.isAudioFileName()) "Audio" else null }
            ?: if (intentHolder.isVideo) "Video" else "Image"
    }

    override fun makeSnackbar(text: String) {
        // The menu's resting offset (0) is passed to the callback, so snackbars in quick succession
        // never leave it raised. The menu is lifted 50 dp so the snackbar does not cover it.
        val y = 0f
        activityBinding.floatingMenu.animate().translationY(y - 50.dpToPx(this))

        val snackbar = Snackbar.make(activityBinding.root, text, Snackbar.LENGTH_SHORT)
        // When the banner is showing, the snackbar is anchored to it so it appears above the ad
        // instead of over it.
        if (adContainerView.isVisible) snackbar.setAnchorView(adContainerView)

        snackbar.addCallback(SnackbarCallback(this, y, 1))
        SnackbarStyler.style(snackbar)
        snackbar.show()
    }

    fun getViewPager(): ViewPager2 {
        return activityBinding.statusContentPager
    }

    /**
     * Returns null when the adapter is empty or when the item at the current page is not a
     * StatusItem; adapter items are typed Any, so other kinds of entries can sit in the list.
     */
    fun getCurrentStatus(): StatusItem? {
        if (statusesPagerAdapter.items.size > 0) {
            val currentStatusItem = getViewPager().currentItem
            val pagerItem = statusesPagerAdapter.getItem(currentStatusItem)
            if (pagerItem is StatusItem) return pagerItem
        }
        return null
    }

    override fun onBackPressedCompat() {
        super.onBackPressedCompat()
        // Clearing the static fallback here stops a later viewer that gets no list in its intent
        // from reusing this one.
        if (pendingStatuses != null) {
            pendingStatuses = null
            AppUtils.log("Serializable cleared")
        }
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_status_viewer, null, false)
        // Id of the view that could not be found, reported when binding fails
        var missingId = R.id.adContainerView
        // The block returns null at the first view it cannot find, and the check below turns that
        // into an exception. The root is cast to CoordinatorLayout and passed twice, as the
        // binding root and as the coordinator field.
        val binding = run {
            val adView = ViewBindings.findChildViewById<AdContainerView>(view, R.id.adContainerView)
                ?: return@run null
            val coordinatorLayout = view as CoordinatorLayout
            missingId = R.id.floatingMenu
            val floatingMenu = ViewBindings.findChildViewById<FloatingActionMenu>(view, R.id.floatingMenu)
                ?: return@run null
            missingId = R.id.repost
            val repost = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.repost)
                ?: return@run null
            missingId = R.id.save
            val save = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.save)
                ?: return@run null
            missingId = R.id.share
            val share = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.share)
                ?: return@run null
            missingId = R.id.statusContentPager
            val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.statusContentPager)
                ?: return@run null
            StatusViewerLayoutBinding(
                coordinatorLayout, adView, coordinatorLayout, floatingMenu, repost, save, share, pager
            )
        }
        if (binding == null) {
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
        activityBinding = binding
        setContentView(activityBinding.root)

        // SDK 33 and later use the typed getSerializable; older versions use the untyped one with
        // a safe cast. The outer cast throws if the extra or the bundle is absent, so the intent
        // must carry an IntentHolder.
        intentHolder = intent.extras?.let {
            if (SDK_INT >= 33) it.getSerializable("intentHolder", IntentHolder::class.java)
            else it.getSerializable("intentHolder") as? IntentHolder
        } as IntentHolder

        val statuses =
            intent?.extras?.let {
                if (SDK_INT >= 33) it.getSerializable(statusItemsKey, Serializable::class.java) else it.getSerializable(statusItemsKey)
            } ?: pendingStatuses // fallback {pendingStatuses}

        // intentHolder is already set when this returns, but the adapter is not, which is why
        // onDestroy checks statusesPagerAdapter.isInitialized.
        if (statuses == null) {
            AppUtils.reportException(IllegalStateException("No Statuses provided to StatusViewerActivity"))
            finish(); return
        }

        val mediaType = if (intentHolder.isVideo) "video" else "image"

        if (intentHolder.withTask)
            ActivityTasks.instance.start(this, TaskCallback(28))

        // Focus is requested only when music is already playing and the viewer shows video.
        if (intentHolder.isVideo && audioManager.isMusicActive) {
            if (BuildInfo.isAtLeast(26)) {
                // Shared focus request, created on first use
                if (AppUtils.audioFocusRequest == null) {
                    AppUtils.audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
                }
                audioManager.requestAudioFocus(AppUtils.audioFocusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }

        statusesPagerAdapter =
            StatusesPagerAdapter(this, intentHolder.isVideo, activityBinding.floatingMenu).apply {
                // The inserted range starts at the prior size; with an empty adapter and 5
                // statuses the call is notifyItemRangeInserted(0, 5).
                val startSize = items.size
                @Suppress("UNCHECKED_CAST")
                items.addAll(statuses as List<Any>)
                notifyItemRangeInserted(startSize, items.size - startSize)
                // Called with one past the start page, so for position 3 it is loadUpTo(4).
                loadUpTo(intentHolder.position + 1)
            }

        // Only "business" and "normal" load a banner; they differ in the onAdLoaded action code
        // and the boolean passed to BannerAds. Any other appType leaves the container unloaded.
        when (intentHolder.appType) {
            "business" -> {
                adContainerView.loadAdView(
                    getString(R.string.media_banner),
                    onAdLoaded = StatusViewerAction(this, 4)
                )
                BannerAds.instance.setup(adContainerView, mediaType, true)
            }

            "normal" -> {
                adContainerView.loadAdView(
                    getString(R.string.media_banner),
                    onAdLoaded = StatusViewerAction(this, 5)
                )
                BannerAds.instance.setup(adContainerView, mediaType, false)
            }
        }

        // ViewPager Options
        var offPageLimit = -1
        if (!intentHolder.isVideo) offPageLimit = 1
        // ViewPager2's first child is its internal RecyclerView, so tuning it here changes how
        // pages are cached and prefetched. Disabling change animations stops item-change
        // notifications from cross-fading a page.
        getViewPager().getChildAt(0).let {
            if (it is RecyclerView) {
                it.setItemViewCacheSize(2)
                it.layoutManager?.isItemPrefetchEnabled = true
                val itemAnimator = it.itemAnimator
                if (itemAnimator is SimpleItemAnimator) itemAnimator.supportsChangeAnimations = false
            }
        }

        getViewPager().apply {
            adapter = statusesPagerAdapter
            offscreenPageLimit = offPageLimit
            // The jump comes after the adapter is set so the position is valid, and smoothScroll
            // false opens the start page without scrolling through the pages before it.
            setCurrentItem(intentHolder.position, false)
            registerOnPageChangeCallback(PageChangeListener(2, this@StatusViewerActivity))
        }

        // All three buttons share one listener class, told apart only by the index passed in.
        activityBinding.save.setOnClickListener(StatusViewerClickListener(this, 0))
        activityBinding.share.setOnClickListener(StatusViewerClickListener(this, 2))
        activityBinding.repost.setOnClickListener(StatusViewerClickListener(this, 1))
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume both defer their work by 50 ms, with different action codes.
        DelayedTasks.runAfter(50L, StatusViewerAction(this, 2))
    }

    override fun onResume() {
        super.onResume()
        DelayedTasks.runAfter(50L, StatusViewerAction(this, 3))
    }

    override fun onDestroy() {
        super.onDestroy()
        if (intentHolder.isVideo) {
            // The request is cleared after it is abandoned, so the next video viewer builds a
            // fresh one in onCreate.
            if (BuildInfo.isAtLeast(26)) {
                if (AppUtils.audioFocusRequest == null) {
                    AppUtils.audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
                }
                audioManager.abandonAudioFocusRequest(AppUtils.audioFocusRequest!!)
                AppUtils.audioFocusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
        }
        // Returns early when onCreate finished before the adapter was built, as on the no-statuses
        // path.
        if (!::statusesPagerAdapter.isInitialized) return
        val pagerAdapter = statusesPagerAdapter
        val currentItem = getViewPager().currentItem
        // Only video adapters hold players, so image viewers stop here.
        if (!pagerAdapter.isVideo) return
        // Stop and release the player of the video on screen
        val holder = pagerAdapter.recyclerView?.findViewHolderForAdapterPosition(currentItem) as? VideoViewHolder
        if (holder != null) {
            holder.stopPlayback()
            holder.binding.playerView.player?.release()
            // Detaching the released player keeps the view from holding a player it can no longer
            // use.
            holder.binding.playerView.player = null
        }
        pagerAdapter.currentHolder = null
    }

    companion object {
        // Statuses used when the intent carries none
        var pendingStatuses: ArrayList<*>? = null
    }
}
