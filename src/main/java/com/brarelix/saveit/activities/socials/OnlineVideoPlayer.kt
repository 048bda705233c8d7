/*
 * Builds a player for the url extra in onCreate, starts it as soon as it is ready, and puts it on
 * the layout's PlayerView. From then on the view holds the only reference to it. onPause stops
 * playback without releasing it, and onDestroy frees it.
 */
package com.brarelix.saveit.activities.socials

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.ui.ads.AdContainerView

/**
 * Streams the video at the "url" extra (a Facebook video), with the player's play/pause controls.
 */
class OnlineVideoPlayer : AppCompatActivity(R.layout.activity_online_video_player) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!BillingProcessor(this, null, null).isPurchased("rads"))
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()

        val player = SimpleExoPlayer.Builder(this).build().apply {
            // A missing url extra throws here, so the screen ends at start.
            setMediaItem(MediaItem.fromUri(intent.getStringExtra("url")!!))
            prepare()
            playWhenReady = true
        }
        findViewById<PlayerView>(R.id.playerView).player = player
        // keepScreenOn keeps the display awake while this view is shown.
        findViewById<PlayerView>(R.id.playerView).keepScreenOn = true
    }

    override fun onPause() {
        // Nothing turns playWhenReady back on in onResume, so after returning the user restarts
        // playback from the controls.
        findViewById<PlayerView>(R.id.playerView).player?.playWhenReady = false
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<PlayerView>(R.id.playerView).player?.release()
    }
}
