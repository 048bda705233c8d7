/*
 * Plays a list of videos handed over by the launching intent in a PlayerView driven by
 * PlayerController, starting at the tapped position, with a floating menu to save, repost or share
 * the video the player is currently on. Items come from the "statusItems" extra or the companion
 * fallback, and the activity finishes when neither yields a list. Audio focus is requested from
 * the player controller's listener and given up in onPause. On devices that are not TVs playback
 * is started from onWindowFocusChanged, while on TVs the player starts when ready. Ads and
 * snackbars follow the same pattern as the image viewer.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.media.AudioManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.documents.UriHolder
import com.brarelix.saveit.utils.extensions.dpToPx
import com.brarelix.saveit.utils.extensions.isTVFromContext
import coroutines.launchWithLifecycle
import helpers.audioFocusRequest
import helpers.cachedFocusRequest
import helpers.onViewerClosed
import java.io.Serializable
import player.PlayerController
import types.ViewerType
import unnamed.styleSnackbar

class VideoPlayerActivity : BaseActivity() {

    /**
     * Stays null until the player listener first runs, so onPause gives up no focus before that.
     */
    private var audioManager: AudioManager? = null
    /**
     * Replaced in onCreate; if no list can be found the activity finishes instead of running with
     * null.
     */
    private var statusItems: List<UriHolder>? = ArrayList()

    // The Video PlayerController
    private val playerController: PlayerController by lazy { PlayerController(this) }
    /**
     * True on any device isTVFromContext does not report as a TV; first evaluated when onCreate
     * initializes the player.
     */
    private val autoPlay by lazy { !isTVFromContext(this) }

    init {
        lifecycleScope.launchWhenCreated { }
        launchWithLifecycle(this) { }
    }

    companion object {
        /**
         * Read only when the intent carries no "statusItems" extra; the safe cast in onCreate
         * turns a non-list value into null.
         */
        var fallbackStatusItems: Serializable? = null
    }
    private fun showSnackbar(message: String) {
        // The dismiss callback puts the menu back at its resting translation (0) after the 50dp
        // lift, so a second snackbar shown while one is up never leaves it raised.
        val startTranslation = 0f
        findViewById<FloatingActionMenu>(R.id.menu).animate()
            .translationY(startTranslation - dpToPx(50, this))
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_SHORT).apply {
            // Anchors above the ad banner only while it is visible, keeping the snackbar clear of
            // it.
            if(findViewById<AdContainerView>(R.id.adContainerView).isVisible()) {
                findViewById<AdContainerView>(R.id.adContainerView)?.let { anchorView = it }
            }
            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    findViewById<FloatingActionMenu>(R.id.menu).animate().translationY(startTranslation)
                }
            })
            styleSnackbar(this)
            show()
        }
    }

    /**
     * Maps the player's current media item index onto statusItems, using index 0 when there is no
     * player; the player on its third video gives index 2 and statusItems[2], and an out-of-range
     * index or null list gives null, which is passed on to save, repost and share as is.
     */
    private fun currentItem() = statusItems?.getOrNull(playerController.player?.currentMediaItemIndex ?: 0)

    /**
     * showSnackbar is handed over as the callback through which saveStatus reports to the user.
     */
    private fun saveVideo() = saveStatus(this, currentItem(), ::showSnackbar)

    /**
     * The "type" extra defaults to "normal", the same default onCreate uses.
     */
    private fun repostVideo() = repostStatus(this, currentItem(), "video/*", intent.extras!!.getString("type", "normal"), ::showSnackbar)

    private fun shareVideo() = shareStatus(this, currentItem(), "video/*")

    override fun onBackPressedCompat() {
        super.onBackPressedCompat()
        overridePendingTransition(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        /*
         * (1) The Position on which the Video was Tapped
         * (2) The StatusItems which are to be set in the Player
         */
        val position = intent.extras!!.getInt("position")
        // A launch without extras throws here, since both reads force the extras bundle.
        val type = intent.extras!!.getString("type", "normal")
        // The typed overload is used on API 33 and later; a non-list extra throws on the cast,
        // whereas a missing one falls back to fallbackStatusItems.
        statusItems = (if (SDK_INT >= TIRAMISU) {
            intent.getSerializableExtra("statusItems", Serializable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("statusItems")
        }) as List<UriHolder>? ?: fallbackStatusItems as? List<UriHolder>

        // Finishing here skips ad loading and player setup, so statusItems!! below is never
        // reached with null.
        if (statusItems == null) {
            finish()
            return
        }

        // A missing "type" is "normal", and any other unknown value loads no ad.
        if (type =="business") {
            findViewById<AdContainerView>(R.id.adContainerView).loadAdView(
                adId = getString(R.string.media_banner),
                clickListener = {
                    showSnackbar(
                        getString(R.string.please_guys)
                    )
                }
            )
        } else {
            if (type == "normal") {
                findViewById<AdContainerView>(R.id.adContainerView).loadAdView(
                    adId = getString(R.string.media_banner),
                    clickListener = {
                        showSnackbar(
                            "I used to work here, now you bast@rds won't even give me money to load ads :("
                        )
                    }
                )
            }
        }

        // Init Player
        playerController.initialize(
            playerView = findViewById<PlayerView>(R.id.playerView),
            entries = statusItems!!,
            playWhenReady = !autoPlay,
            position = position,
            listener = {
                audioManager = getSystemService(AudioManager::class.java)
                if (SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later the request comes from audioFocusRequest(), and onPause
                    // abandons what that same helper returns.
                    audioManager!!.requestAudioFocus(audioFocusRequest())
                } else {
                    // Older versions ask for transient gain on the music stream with no change
                    // listener, matched by abandonAudioFocus(null) in onPause.
                    @Suppress("DEPRECATION")
                    audioManager!!.requestAudioFocus(
                        null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    )
                }
            }
        )

        // ClickListeners for the Views
        findViewById<FloatingActionButton>(R.id.save).setOnClickListener { saveVideo() }
        findViewById<FloatingActionButton>(R.id.rep).setOnClickListener { repostVideo() }
        findViewById<FloatingActionButton>(R.id.share).setOnClickListener { shareVideo() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, also after the early finish in onCreate.
        onViewerClosed(ViewerType.VIDEO)
    }

    override fun onPause() {
        super.onPause()
        // Focus is given up on every pause, so the listener must request it again before audio
        // regains it.
        audioManager?.let {
            if (SDK_INT >= Build.VERSION_CODES.O) {
                it.abandonAudioFocusRequest(audioFocusRequest())
                // The shared cached request is cleared once it has been abandoned.
                cachedFocusRequest = null
            } else it.abandonAudioFocus(null)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Applies only off TV, where playWhenReady was passed as false; each time the window
        // regains focus while the player is not playing, for example after a dialog closes,
        // playback restarts and the controls are hidden.
        if (autoPlay) {
            if (hasFocus && playerController.player?.isPlaying != true) {
                playerController.apply {
                    if (player?.isPlaying != true) {
                        player?.play()
                        playerView?.hideController()
                    }
                }
            }
        }
    }
}
