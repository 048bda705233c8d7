/*
 * Drives StatusViewerActivity with StatusItem lists built from files that StatusesFolder adds
 * after setUp grants the folder. open packs an IntentHolder with the video flag, false, the
 * position and the type "normal", together with the items, into the launch intent. It builds the
 * visible activity and advances the main looper by 100 ms. page looks up the adapter's view for a
 * position, which exists only while that page is laid out. The tests cover image paging, save,
 * share and repost, and playback limited to the page on screen.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brarelix.saveit.StatusesFolder
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.IntentHolder
import unnamed.StatusItem
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusViewerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StatusesFolder.grant()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun open(isVideo: Boolean, position: Int, vararg names: String): StatusViewerActivity {
        val items = ArrayList(names.map { StatusItem(it, StatusesFolder.uri(it).toString()) })
        val intent = Intent(app, StatusViewerActivity::class.java)
            .putExtra("intentHolder", IntentHolder(isVideo, false, position, "normal"))
            .putExtra("statusItems", items)
        // The 100 ms advance lets the first page bind and its image or player attach before the
        // test reads it.
        return Robolectric.buildActivity(StatusViewerActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    /**
     * The !! fails the test if the pager has no RecyclerView yet or the position has no bound
     * holder.
     */
    private fun page(viewer: StatusViewerActivity, position: Int) =
        viewer.statusesPagerAdapter.recyclerView!!.findViewHolderForAdapterPosition(position)!!.itemView

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun opensAtTheTappedImageSwipesSavesSharesAndReposts() {
        StatusesFolder.add("a.jpg", 10, PNG)
        StatusesFolder.add("b.jpg", 20, PNG)
        // Opening at position 1 shows b.jpg, and its page is an ImageView that already has a
        // drawable.
        val viewer = open(false, 1, "a.jpg", "b.jpg")
        assertEquals("b.jpg", viewer.getCurrentStatus()!!.fileName)
        assertNotNull((page(viewer, 1) as ImageView).drawable)

        viewer.getViewPager().setCurrentItem(0, false)
        idle()
        assertEquals("a.jpg", viewer.getCurrentStatus()!!.fileName)

        viewer.activityBinding.save.performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "StorySaver/a.jpg")
        // Saving runs in the background, so this polls up to 50 times with a 20 ms sleep plus a
        // looper advance. Five more rounds follow so the "Status Saved" message posted after the
        // write is on screen.
        repeat(50) { if (!saved.exists()) { Thread.sleep(20); idle() } }
        repeat(5) { Thread.sleep(20); idle() }
        assertArrayEquals(PNG, saved.readBytes())
        assertTrue(texts(viewer.window.decorView).contains("Status Saved"))

        viewer.activityBinding.share.performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        assertEquals(StatusesFolder.uri("a.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // Repost sends the same URI straight to the com.whatsapp package without a chooser.
        viewer.activityBinding.repost.performClick()
        val repost = shadowOf(viewer).nextStartedActivity
        assertEquals("com.whatsapp", repost.`package`)
        assertEquals(StatusesFolder.uri("a.jpg"), repost.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun playsTheVideoOrAudioOnScreenOnly() {
        StatusesFolder.add("c.mp4", 10)
        StatusesFolder.add("d.opus", 20)
        val viewer = open(true, 0, "c.mp4", "d.opus")
        val video = page(viewer, 0).findViewById<StyledPlayerView>(com.brarelix.saveit.R.id.playerView)
        assertEquals(StatusesFolder.uri("c.mp4"), video.player!!.currentMediaItem!!.localConfiguration!!.uri)

        // Moving to page 1 must detach the player from the video page and attach one to the audio
        // page, and the media type must then read "Audio".
        viewer.getViewPager().setCurrentItem(1, false)
        idle()
        assertNull(video.player)
        val audio = page(viewer, 1).findViewById<StyledPlayerView>(com.brarelix.saveit.R.id.playerView)
        assertEquals(StatusesFolder.uri("d.opus"), audio.player!!.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals("Audio", viewer.getMediaType())
    }

    /**
     * Shared by both viewer tests as the bytes of every image file, so saved copies can be
     * compared byte for byte.
     */
    companion object {
        /** A 1x1 PNG. */
        val PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0
        )
    }
}
