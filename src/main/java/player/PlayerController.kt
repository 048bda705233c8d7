/*
 * initialize wires everything at once: it builds the player, points the view at it, and ties pause
 * and release to the activity's lifecycle. After that, the public fields are the only handles
 * callers have. player returns to null on destroy, so a null check tells callers whether playback
 * is still usable.
 */
package player

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brarelix.saveit.utils.documents.UriHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/** The video viewer's player: the statuses as one playlist, paused when the screen stops, released with it. */
class PlayerController(private val activity: ComponentActivity) {
    var player: ExoPlayer? = null
    var playerView: PlayerView? = null

    /** Starts at [position]; [listener] runs each time playback starts. */
    fun initialize(
        playerView: PlayerView,
        entries: List<UriHolder>,
        playWhenReady: Boolean,
        position: Int,
        listener: () -> Unit
    ) {
        val exoPlayer = ExoPlayer.Builder(activity).build()
        // position picks the starting item, and playback begins 0 ms into it. For example, three
        // entries with position 2 start at the third.
        exoPlayer.setMediaItems(entries.map { MediaItem.fromUri(it.uri) }, position, 0)
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Fires on every start, including after a pause or buffering ends, not only the
                // first.
                if (isPlaying) listener()
            }
        })
        exoPlayer.prepare()
        playerView.player = exoPlayer
        player = exoPlayer
        this.playerView = playerView
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = exoPlayer.pause()

            override fun onDestroy(owner: LifecycleOwner) {
                exoPlayer.release()
                player = null
            }
        })
    }
}
