/*
 * Backs the shorts pager, whose pages are bare StyledPlayerViews; one lazily built ExoPlayer moves
 * between them. resumePlayback loads a URL only when the position changes, moves the player onto
 * that page's view through attach, takes audio focus and plays. pausePlayback stops the player and
 * releasePlayer frees it. playingPosition and playingView are the shared state that
 * onBindViewHolder checks, so a recycled view never keeps another page's player.
 */
package adapters

import android.app.Activity
import android.media.AudioManager
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import audio.AudioFocus
import com.brarelix.saveit.ui.activities.shorts.ShortsFile
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView
import util.VersionUtils

/** The shorts pager's pages, one video each; one player plays the page on screen. */
class ShortsPagerAdapter(private val activity: Activity) : RecyclerView.Adapter<ShortsPagerAdapter.ShortViewHolder>() {
    val items = ArrayList<ShortsFile>()
    private var recyclerView: RecyclerView? = null
    private var player: ExoPlayer? = null
    /**
     * Stays NO_POSITION until the first resumePlayback, and returns to it after releasePlayer, so
     * no bound page matches.
     */
    private var playingPosition = RecyclerView.NO_POSITION
    private var playingView: StyledPlayerView? = null

    class ShortViewHolder(val playerView: StyledPlayerView) : RecyclerView.ViewHolder(playerView)

    /** Appends one page of the feed. */
    fun addItems(page: List<ShortsFile>) {
        val start = items.size
        items.addAll(page)
        notifyItemRangeInserted(start, page.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ShortViewHolder(
        StyledPlayerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    )

    override fun onBindViewHolder(holder: ShortViewHolder, position: Int) {
        // A view recycled onto the playing position gets the player back. A view that held it but
        // now shows another page gives it up.
        if (position == playingPosition) attach(holder.playerView)
        else if (holder.playerView === playingView) attach(null)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * Null when the page is not laid out or is off screen, or before the adapter is attached.
     */
    private fun holderAt(position: Int) = recyclerView?.findViewHolderForAdapterPosition(position) as? ShortViewHolder

    private fun attach(view: StyledPlayerView?) {
        // With no player yet, only playingView is recorded. A null target just detaches the player
        // from the old view.
        player?.let { StyledPlayerView.switchTargetView(it, playingView, view) }
        playingView = view
    }

    /** Plays the short at [position] on its page, with audio focus; the page that played before lets the player go. */
    fun resumePlayback(position: Int) {
        val url = items.getOrNull(position)?.url ?: return
        val player = player ?: ExoPlayer.Builder(activity).build().also { player = it }
        // Resuming the same position, for example after a pause, keeps the prepared item and its
        // playback position.
        if (position != playingPosition) {
            playingPosition = position
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
        }
        // If the holder is not found yet, the player is detached; onBindViewHolder attaches it
        // once that page binds.
        attach(holderAt(position)?.playerView)
        val audioManager = activity.getSystemService(AudioManager::class.java)
        if (VersionUtils.isAtLeast(26)) audioManager.requestAudioFocus(AudioFocus.focusRequest())
        else audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        player.play()
    }

    fun pausePlayback() {
        player?.pause()
    }

    /** Frees the player; the page at [position] no longer shows it. */
    fun releasePlayer(position: Int) {
        // The view's reference is cleared before release, so it does not keep a released player.
        holderAt(position)?.playerView?.player = null
        player?.release()
        player = null
        playingView = null
        playingPosition = RecyclerView.NO_POSITION
    }
}
