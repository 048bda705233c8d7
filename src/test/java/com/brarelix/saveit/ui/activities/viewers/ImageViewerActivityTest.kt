/*
 * Drives ImageViewerActivity over image files placed by StatusesFolder, which setUp grants before
 * every test. intent builds the launch extras from a position, a type and file names turned into
 * uri holders. idle alternates simulated 100 ms looper advances with short real sleeps, so work
 * finished off the main thread can post back. texts flattens every TextView under a view so shown
 * messages can be found, and chosen unwraps EXTRA_INTENT from the most recently started activity.
 * Native graphics mode lets the PNG bytes decode as real images.
 */
package com.brarelix.saveit.ui.activities.viewers

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.utils.documents.toUriHolders
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageViewerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StatusesFolder.grant()
    }

    /**
     * Ten rounds give about one second of simulated time and 200 ms of real time.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    private fun open(intent: Intent) = Robolectric.buildActivity(ImageViewerActivity::class.java, intent).setup().visible()

    private fun intent(position: Int, type: String, vararg names: String) = Intent(app, ImageViewerActivity::class.java)
        .putExtra("position", position).putExtra("type", type)
        .putExtra("statusItems", names.map { File(StatusesFolder.dir, it).path }.toUriHolders())

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun chosen(viewer: ImageViewerActivity) =
        shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun savesSetsAsWallpaperRepostsAndSharesTheImageOnScreen() {
        StatusesFolder.add("a.jpg", 20, StatusViewerActivityTest.PNG)
        StatusesFolder.add("b.jpg", 10, StatusViewerActivityTest.PNG)
        // Position 1 of [a.jpg, b.jpg] puts b on screen, so every action below must act on b.jpg
        // through its provider URI under StatusesFolder.RELATIVE.
        val viewer = open(intent(1, "normal", "a.jpg", "b.jpg")).get()
        val shared = Uri.parse("content://com.brarelix.saveit.provider/external/${StatusesFolder.RELATIVE}/b.jpg")

        viewer.findViewById<View>(R.id.save).performClick()
        idle()
        // Saving must copy b.jpg byte for byte into StorySaver and show "Status Saved".
        assertArrayEquals(StatusViewerActivityTest.PNG, File(Environment.getExternalStorageDirectory(), "StorySaver/b.jpg").readBytes())
        assertTrue(texts(viewer.window.decorView).contains("Status Saved"))

        // Setting the wallpaper goes through a chooser wrapping ACTION_ATTACH_DATA on the shared
        // URI.
        viewer.findViewById<View>(R.id.wall).performClick()
        val wallpaper = chosen(viewer)
        assertEquals(Intent.ACTION_ATTACH_DATA, wallpaper.action)
        assertEquals(shared, wallpaper.data)

        // Repost starts the messaging package directly with the shared URI as EXTRA_STREAM, while
        // share wraps the same stream in a chooser.
        viewer.findViewById<View>(R.id.repost).performClick()
        val repost = shadowOf(viewer).nextStartedActivity
        assertEquals("com.whatsapp", repost.`package`)
        assertEquals(shared, repost.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        viewer.findViewById<View>(R.id.share).performClick()
        assertEquals(shared, chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun itFinishesWithoutStatusesOrTakesTheFallbackAndTheBusinessBannerAndRepostLetItGoWhenClosed() {
        // With no statusItems extra and no fallback, the viewer finishes at once.
        assertTrue(open(Intent(app, ImageViewerActivity::class.java)).get().isFinishing)

        StatusesFolder.add("a.jpg", 20, StatusViewerActivityTest.PNG)
        // fallbackStatusItems stands in for a missing statusItems extra, and destroying the viewer
        // must reset it to null.
        ImageViewerActivity.fallbackStatusItems = listOf(File(StatusesFolder.dir, "a.jpg").path).toUriHolders()
        val viewer = open(Intent(app, ImageViewerActivity::class.java).putExtra("type", "business"))
        idle()
        // Tapping the first child of the banner must show the please_guys text, and the business
        // type makes repost target the com.whatsapp.w4b package.
        viewer.get().findViewById<AdContainerView>(R.id.adContainerView).getChildAt(0).performClick()
        idle()
        assertTrue(texts(viewer.get().window.decorView).contains(app.getString(R.string.please_guys)))
        viewer.get().findViewById<View>(R.id.repost).performClick()
        assertEquals("com.whatsapp.w4b", shadowOf(viewer.get()).nextStartedActivity.`package`)
        viewer.destroy()
        assertNull(ImageViewerActivity.fallbackStatusItems)
    }
}
