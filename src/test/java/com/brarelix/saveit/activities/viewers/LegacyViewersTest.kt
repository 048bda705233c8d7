/*
 * Opens the image and video viewers with a two-status list and position 1, and checks that they
 * start on the second status and that save, share and repost act on that shown status. Saved
 * copies go to a cache folder named in the "storage" preference, which setUp writes before any
 * viewer is built. Each save is awaited with idleUntil because the copy completes asynchronously.
 */
package com.brarelix.saveit.activities.viewers

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.utils.ui.PhotoViewPager
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LegacyViewersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val saved = File(app.cacheDir, "saved")

    @Before
    fun setUp() {
        LegacyStatuses.grant()
        // The trailing slash makes the stored value a directory prefix; commit() writes
        // synchronously so the viewer reads it on creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", "$saved/").commit()
    }

    /**
     * Every test uses the same extras: position 1, type "normal" and the paths LegacyStatuses.add
     * returns in the given order, so position 1 names the second file.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, vararg names: String) = Robolectric.buildActivity(cls,
        Intent(app, cls).putExtra("position", 1).putExtra("type", "normal")
            .putStringArrayListExtra("statusArrayList", ArrayList(names.map { LegacyStatuses.add(it).path }))
    ).setup().visible().get()

    @Test
    fun imageViewerOpensAtTheTappedStatusAndActsOnTheShownOne() {
        val viewer = open(ImageViewerActivity::class.java, "a.jpg", "b.jpg")
        assertEquals(1, viewer.findViewById<PhotoViewPager>(R.id.pager).currentItem)
        viewer.findViewById<View>(R.id.save).performClick()
        idleUntil { saved.list()?.size == 1 }
        // The saved name begins with the source name and an underscore, so b.jpg yields a name
        // starting with b_.
        assertTrue(saved.list()!![0].startsWith("b_"))
        viewer.findViewById<View>(R.id.share).performClick()
        // Share starts a chooser, so the actual send intent is read from its EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.endsWith("/b.jpg"))
        // checkActivities(true) makes Robolectric resolve started intents against installed
        // activities, so the repost intent finds no handler and the toast path runs.
        shadowOf(app).checkActivities(true)  // no WhatsApp here
        viewer.findViewById<View>(R.id.repost).performClick()
        assertEquals("WhatsApp Not Found on this Phone :(", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoPlayerPlaysTheListFromTheTappedStatusAndSavesTheCurrentOne() {
        val player = open(VideoPlayerActivity::class.java, "a.mp4", "b.mp4")
        // The player is attached asynchronously, so its index is read only once it exists.
        idleUntil { player.findViewById<PlayerView>(R.id.playerView).player != null }
        assertEquals(1, player.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItemIndex)
        player.findViewById<View>(R.id.save).performClick()
        idleUntil { saved.list()?.size == 1 }
        assertTrue(saved.list()!![0].startsWith("b_"))
    }
}
