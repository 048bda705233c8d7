/*
 * Drives the video viewer through Robolectric with two fixture statuses and checks it end to end.
 * The intent carries the whole list as URI holders plus a start position, and the player is
 * expected to hold both items but wait for window focus before it plays. Save, repost and share
 * are then pressed in turn, and each must act on the item on screen rather than the first one in
 * the list.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.brarelix.saveit.R
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.utils.documents.toUriHolders
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun playsFromTheTappedVideoOnFocusAndSavesRepostsAndSharesTheOneOnScreen() {
        StatusesFolder.grant()
        StatusesFolder.add("c.mp4", 20)
        StatusesFolder.add("d.mp4", 10)
        // Position 1 selects d.mp4, the second entry, so every later check looks for d.mp4 and
        // never c.mp4.
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("position", 1).putExtra("type", "normal")
            .putExtra("statusItems", listOf("c.mp4", "d.mp4").map { File(StatusesFolder.dir, it).path }.toUriHolders())
        val viewer = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().visible().get()
        val player = viewer.findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(2, player.mediaItemCount)
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(player.playWhenReady)
        viewer.onWindowFocusChanged(true)
        assertTrue(player.playWhenReady)

        viewer.findViewById<View>(R.id.save).performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "StorySaver/d.mp4")
        // The copy can land after the click returns, so this polls up to 20 times, each round
        // sleeping 20 ms and advancing the main looper 100 ms, and stops once the file exists.
        repeat(20) { if (!saved.exists()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        assertEquals("d.mp4", saved.readText())

        // Repost and share are both expected to hand out this provider URI for the same file
        // rather than a file path.
        val shared = Uri.parse("content://com.brarelix.saveit.provider/external/${StatusesFolder.RELATIVE}/d.mp4")
        viewer.findViewById<View>(R.id.rep).performClick()
        val repost = shadowOf(viewer).nextStartedActivity
        assertEquals("com.whatsapp", repost.`package`)
        assertEquals(shared, repost.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        viewer.findViewById<View>(R.id.share).performClick()
        // Share goes through a chooser, so the real send intent is unwrapped from its
        // EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/*", share.type)
        assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
