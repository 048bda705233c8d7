/*
 * Plays a list of video file paths passed in the launching Intent as one playlist, starting at a
 * given position, with floating buttons to save the current video, share it to one fixed app, or
 * share it through a chooser. onCreate reads the extras, decides whether to show a banner from
 * purchase state and tints the controls. It then builds one media source per path and creates the
 * player in a coroutine. The current video is found by mapping the player's window index back into
 * statusList, so the list order and the playlist order must stay the same. Audio focus is taken on
 * create and given up on pause, playback is paused on pause and the player is released on destroy.
 */
package com.brarelix.saveit.activities.viewers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.anjlab.android.iab.v3.BillingProcessor
import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getAdRequest
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isRatingClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.ratingsClickedOnSnackbar
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.ui.CircularProgressBar
import com.brarelix.saveit.utils.ui.ads.AdContainerView

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPlayerActivity : AppCompatActivity(R.layout.activity_video_player) {
    /**
     * Index into statusList of the first video to play, from the "position" extra (default 0), and
     * used directly as the player window index.
     */
    var videoItem = 0
    private var audioManager: AudioManager? = null
    /**
     * Paths of the playable files, in the same order as the playlist windows, so window i is
     * always statusList[i].
     */
    var statusList: ArrayList<String> = arrayListOf()
    private lateinit var helperMethods: HelperMethods
    /**
     * Written only by the native ad listener in loadNativeAd.
     */
    private var isAdLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this@VideoPlayerActivity

        helperMethods = HelperMethods(context)

        // Below Lollipop audioManager stays null, so the safe calls in onPause do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Focus is requested only when other music is already playing; O and later use an
            // AudioFocusRequest, older versions use the stream-based call.
            if (audioManager!!.isMusicActive) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    audioManager!!.requestAudioFocus(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build())
                else
                    audioManager!!.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }

        // Created with null arguments and used here only for the isPurchased checks below.
        val billingProcessor = BillingProcessor(context, null, null)
        // The extras and the "statusArrayList" entry are required; if either is missing, the !!
        // throws before anything is shown.
        val bundle = intent.extras!!
        val type = bundle.getString("type", "normal")
        videoItem = bundle.getInt("position", 0)
        statusList = bundle.getStringArrayList("statusArrayList")!!

        // Show the banner ad unless the matching purchase has been made
        when (type) {
            "business" -> if (!billingProcessor.isPurchased("business_statuses"))
                findViewById<AdContainerView>(R.id.adHolder).insertAdView()
            "normal" -> if (!billingProcessor.isPurchased("rads"))
                findViewById<AdContainerView>(R.id.adHolder).insertAdView()
            "ps" -> if (!billingProcessor.isPurchased("parallel_space"))
                findViewById<AdContainerView>(R.id.adHolder).insertAdView()
        }

        // The played part and the scrubber use the theme's primary color, while the unplayed and
        // buffered parts are white.
        val primaryColor = getPrimaryColor(this@VideoPlayerActivity)
        findViewById<DefaultTimeBar>(R.id.exo_progress).setScrubberColor(primaryColor)
        findViewById<DefaultTimeBar>(R.id.exo_progress).setPlayedColor(primaryColor)
        findViewById<DefaultTimeBar>(R.id.exo_progress).setUnplayedColor(Color.WHITE)
        findViewById<DefaultTimeBar>(R.id.exo_progress).setBufferedColor(Color.WHITE)
        findViewById<FloatingActionMenu>(R.id.menu).menuButtonColorNormal = primaryColor
        findViewById<FloatingActionButton>(R.id.save).colorNormal = primaryColor
        findViewById<FloatingActionButton>(R.id.rep).colorNormal = primaryColor
        findViewById<FloatingActionButton>(R.id.share).colorNormal = primaryColor
        findViewById<CircularProgressBar>(R.id.wait).setProgressBarColor(primaryColor)

        // Each path becomes one window of this source, in list order, which is what makes the
        // window-index lookup in getCurrentVideoStatusPath valid.
        val concatenatingMediaSource = ConcatenatingMediaSource()
        lifecycleScope.launch(Dispatchers.Main) {
            // Sources are added on the IO dispatcher, and the player is built only after
            // withContext returns, so prepare receives the complete list.
            withContext(Dispatchers.IO) {
                for (uri in statusList)
                    concatenatingMediaSource.addMediaSource(buildMediaSource(uri))
            }

            // Lazy preparation lets ExoPlayer defer preparing each source until it is needed.
            val player = SimpleExoPlayer.Builder(this@VideoPlayerActivity)
                .setUseLazyPreparation(true)
                .build()
                .apply {
                    // Passing true lets the player handle audio focus itself while it plays.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(C.CONTENT_TYPE_MOVIE)
                            .build(),
                        true
                    )
                    prepare(concatenatingMediaSource)
                    // Seeks to the default position of window videoItem; for example, position 3
                    // starts at the fourth path in statusList.
                    seekTo(videoItem, C.TIME_UNSET)
                    // With repeat off, playback moves on through the list and stops after the last
                    // video.
                    repeatMode = Player.REPEAT_MODE_OFF
                    playWhenReady = true
                }

            findViewById<PlayerView>(R.id.playerView).player = player
            findViewById<PlayerView>(R.id.playerView).keepScreenOn = true
            findViewById<PlayerView>(R.id.playerView).requestFocus()

            // Shows the FAB menu button when the controller hides and hides it when the controller
            // appears, so the two never overlap.
            findViewById<PlayerView>(R.id.playerView).setControllerVisibilityListener { visibility ->
                if (visibility == View.GONE) findViewById<FloatingActionMenu>(R.id.menu).showMenuButton(true)
                else findViewById<FloatingActionMenu>(R.id.menu).hideMenuButton(false)
            }
        }

        // launch returns at once, so this line runs before the player has been created.
        findViewById<CircularProgressBar>(R.id.wait).visibility = View.GONE
        // Read once here, so a change to the preference applies only the next time the activity is
        // created; the default true closes the menu after each action.
        val hideMenu = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("show_hide_fab_menu", true)

        // saveVideo only starts a coroutine, so the menu closes without waiting for the save to
        // finish.
        findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
            saveVideo()
            if (hideMenu) findViewById<FloatingActionMenu>(R.id.menu).close(true)
        }

        findViewById<FloatingActionButton>(R.id.rep).setOnClickListener {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                this.type = "video/*"
                // Limited to one package; if it is not installed, startActivity throws
                // ActivityNotFoundException, which is caught below.
                setPackage("com.whatsapp")
            }

            // From N on, a content URI from the FileProvider authority packageName + ".provider"
            // plus a read grant is used; older versions use a plain file URI. Both need the player
            // to be attached to the view already.
            val videoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this@VideoPlayerActivity,
                    packageName + ".provider", getCurrentVideoStatus()
                ).also {
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else Uri.fromFile(getCurrentVideoStatus())

            // Only the launch can fail here; the menu is closed only when the launch succeeds.
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
                startActivity(shareIntent)
                if (hideMenu) findViewById<FloatingActionMenu>(R.id.menu).close(true)
            } catch (e: ActivityNotFoundException) {
                showToast("WhatsApp Not Found on this Phone :( \nUse Share instead..")
            }
        }

        findViewById<FloatingActionButton>(R.id.share).setOnClickListener {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                this.type = "video/*"
            }

            // Same URI choice as the button above, but with no package set, so the chooser lists
            // every app that accepts video.
            val videoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this@VideoPlayerActivity,
                    packageName + ".provider", getCurrentVideoStatus()
                ).also {
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else Uri.fromFile(getCurrentVideoStatus())

            // Add the URI to the Intent.
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
            startActivity(
                Intent.createChooser(
                    shareIntent, "Share Video Via"
                )
            )
            if (hideMenu) findViewById<FloatingActionMenu>(R.id.menu).close(true)
        }
    }

    /**
     * Called only after the store intent has started without throwing, so a failed launch is not
     * counted.
     */
    private fun logRateFirebaseEvent() {
        val bundle = Bundle()
        bundle.putString("event_type", "rate_app")
        bundle.putString("from_where", "VideoPlayerActivity")
        FirebaseAnalytics.getInstance(this).logEvent("ratings", bundle)
    }

    private fun showToast(msg: String) {
        Toast.makeText(this@VideoPlayerActivity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Requires the player to be attached. The window index maps straight to a path, so the third
     * window gives statusList[2].
     */
    private fun getCurrentVideoStatusPath(): String =
        statusList[findViewById<PlayerView>(R.id.playerView).player!!.currentWindowIndex]

    private fun getCurrentVideoStatus(): File = File(getCurrentVideoStatusPath())

    fun buildMediaSource(uri: String): MediaSource {
        val fileUri = File(uri).toUri()
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "StatusSaver - ExoPlayer")
        )
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(fileUri))
    }

    /**
     * The slide animations are set after the activity finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /**
     * Saves the Video on the <b>current player window index</b> through [HelperMethods.transfer].
     *
     * Shows a [showSnackbar] on success, or a [showToast] and logs to Crashlytics on failure.
     */
    private fun saveVideo(): Job = lifecycleScope.launch {
        try {
            // Any exception from transfer is caught; the Crashlytics message records whether the
            // source file still exists, to tell a missing file apart from other errors.
            helperMethods.transfer(getCurrentVideoStatusPath())
            showSnackbar("Status Saved...")
        } catch (e: Exception) {
            showToast("Error saving this status :(")
            Crashlytics.logException(Exception("saveVide()::@VideoViewerActivity, File Exists: ${getCurrentVideoStatus().exists()}\nException: ${e.localizedMessage}"))
        }
    }

    private fun showSnackbar(msg: String) {
        // The menu button is hidden while the snackbar shows; the callback that shows it again is
        // registered only inside the rating branch below.
        findViewById<FloatingActionMenu>(R.id.menu).hideMenuButton(true)
        val snackbar = Snackbar.make(findViewById<View>(R.id.coordinator), msg, Snackbar.LENGTH_LONG)

        // When the banner is visible, anchoring places the snackbar above it instead of over it.
        if (findViewById<AdContainerView>(R.id.adHolder).isAdVisible()) snackbar.anchorView = findViewById<AdContainerView>(R.id.adHolder)

        // The rating action is offered until the user has tapped it once; ratingsClickedOnSnackbar
        // records that tap before the store is opened.
        if (!isRatingClickedOnSnackbar(this)) {
            snackbar.setActionTextColor(getAccentColor(this))
            snackbar.setAction("Rate App") {
                ratingsClickedOnSnackbar(this@VideoPlayerActivity)
                val appId: String = packageName
                //Try Google play
                try {
                    // The snackbar is dismissed first; if startActivity then throws, the toast is
                    // shown and the event is not logged.
                    snackbar.dismiss()
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "market://details?id=$appId".toUri()
                        )
                    )
                    logRateFirebaseEvent()
                } catch (anfe: Exception) {
                    //if Google Play is not installed or disabled, tell the user
                    showToast("PlayStore not Installed or is Disabled!")
                }
            }
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    findViewById<FloatingActionMenu>(R.id.menu).showMenuButton(true)
                }
            })
        }
        snackbar.show()
    }

    override fun onPause() {
        // The null check covers a pause that comes before the coroutine has attached the player.
        if (findViewById<PlayerView>(R.id.playerView).player != null)
            findViewById<PlayerView>(R.id.playerView).player?.playWhenReady = false

        super.onPause()
        // O and later give up focus with a newly built request, while older versions use the
        // listener-based call with null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager?.abandonAudioFocusRequest(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build())
        } else audioManager?.abandonAudioFocus(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release happens only if the coroutine had attached a player before the activity was
        // destroyed.
        if (findViewById<PlayerView>(R.id.playerView).player != null) {
            findViewById<PlayerView>(R.id.playerView).player?.release()
        }
    }

    /**
     * The native ad callback ignores the loaded ad, so only isAdLoaded changes. Each failure
     * starts a new load at once, with no delay or limit on retries.
     */
    private fun loadNativeAd() {
        val builder = AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
        // Loaded native ads are not displayed
        builder.forUnifiedNativeAd { }

        builder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                isAdLoaded = true
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                isAdLoaded = false
                loadNativeAd()
            }
        })

        builder.build().loadAd(getAdRequest())
    }
}
