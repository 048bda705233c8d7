/*
 * Exercises the image viewer and the video player on status files that XEnv places under the
 * .Statuses folder of external storage. Each screen starts with the placed paths in the list extra
 * and position 1, so the second file is shown and acted on first. Buttons are tapped and the
 * looper idled. Outgoing intents are read through sent(), which unwraps choosers, and deletes are
 * confirmed with the latest dialog's positive button.
 */
package com.brarelix.saveit.act.viewers

import android.app.Activity
import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.github.clans.fab.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewersTest {

    private fun <T : Activity> screen(type: Class<T>, vararg names: String): ActivityController<T> {
        XEnv.device()
        // Returns the placed files' full paths in the order of names, and these become the list
        // extra.
        val paths = XEnv.place("WhatsApp/Media/.Statuses", *names)
        val intent = Intent(XEnv.app, type).putExtra("position", 1).putStringArrayListExtra("list", ArrayList(paths))
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun <T : Activity> open(type: Class<T>, vararg names: String): Pair<T, List<String>> =
        screen(type, *names).let { it.get() to it.intent.getStringArrayListExtra("list")!!.toList() }

    private fun Activity.tap(id: Int) { findViewById<FloatingActionButton>(id).performClick(); XEnv.idle() }

    private fun sent(activity: Activity): Intent = shadowOf(activity).nextStartedActivity.let {
        // A chooser carries the real intent in EXTRA_INTENT; any other started intent is returned
        // as is, so assertions see the same shape either way.
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT)!! else it
    }

    @Test
    fun imageViewerSavesSetsAsRepostsSharesAndDeletes() {
        val (viewer, paths) = open(ImageViewer::class.java, "a.jpg", "b.jpg")
        viewer.tap(R.id.save)
        // Saving copies b.jpg into StorySaver under external storage. The copy's text equals its
        // name because placing wrote the name as content.
        assertEquals("b.jpg", File(Environment.getExternalStorageDirectory(), "StorySaver/b.jpg").readText())
        viewer.tap(R.id.wall)
        assertEquals(Intent.ACTION_ATTACH_DATA, sent(viewer).action)
        viewer.tap(R.id.rep)
        assertEquals("com.whatsapp", sent(viewer).`package`)
        viewer.tap(R.id.share)
        // The shared file goes out as a content URI of the app's provider under the external root,
        // keeping its relative path WhatsApp/Media/.Statuses/b.jpg.
        assertEquals("content://com.brarelix.saveit.provider/external/WhatsApp/Media/.Statuses/b.jpg",
            sent(viewer).getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        viewer.tap(R.id.dlt)
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertFalse(File(paths[1]).exists())
        assertEquals("Image Deleted", ShadowToast.getTextOfLatestToast())
        // With b.jpg gone only a.jpg is left. The second delete removes paths[0], and with nothing
        // left to show the viewer finishes with RESULT_OK.
        viewer.tap(R.id.dlt)
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertFalse(File(paths[0]).exists())
        assertTrue(viewer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
    }

    @Test
    fun imageViewerRecreatedAfterADeleteKeepsTheRestAndReportsIt() {
        val screen = screen(ImageViewer::class.java, "a.jpg", "b.jpg", "c.jpg")
        screen.get().tap(R.id.dlt)
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        // After one of three files is deleted, recreation must rebuild the pager from the
        // remaining two, and going back must still report RESULT_OK.
        val viewer = screen.recreate().get()
        assertEquals(2, viewer.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).adapter!!.count)
        viewer.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
    }

    @Test
    fun videoPlayerPlaysFromThePositionSavesRepostsSharesAndDeletes() {
        val (player, paths) = open(VideoPlayer::class.java, "a.mp4", "b.mp4", "c.mp4")
        val exo = player.findViewById<com.google.android.exoplayer2.ui.PlayerView>(R.id.player).player!!
        // The player starts on the item at the position extra, index 1, which is b.mp4.
        assertEquals(1, exo.currentMediaItemIndex)
        assertTrue(player.findViewById<android.view.View>(R.id.exo_progress) is com.brarelix.saveit.ui.DefaultTimeBar)
        player.tap(R.id.save)
        assertEquals("b.mp4", File(Environment.getExternalStorageDirectory(), "StorySaver/b.mp4").readText())
        player.tap(R.id.rep)
        assertEquals("com.whatsapp" to "video/*", sent(player).let { it.`package` to it.type })
        player.tap(R.id.share)
        assertEquals("video/*", sent(player).type)
        player.tap(R.id.dlt)
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertFalse(File(paths[1]).exists())
        assertEquals("Video Deleted", ShadowToast.getTextOfLatestToast())
        player.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
    }
}
