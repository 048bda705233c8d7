/*
 * Runs FacebookActivity under Robolectric against a local HTTP server that answers every path with
 * the five bytes "video", and checks what happens when its WebView is asked to follow a video
 * link. The tap helper drives the WebViewClient directly and returns the Play-or-Download dialog
 * it raises. One test presses the positive button and waits for the snackbar and the saved file;
 * the other presses the negative button and follows the started intent into OnlineVideoPlayer. The
 * server starts when the test instance is built and stops after each test.
 */
package com.brarelix.saveit.activities.socials

import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.google.android.exoplayer2.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FacebookActivityTest {
    /**
     * Port 0 lets the OS pick a free port; the length 5 given to sendResponseHeaders equals the
     * byte count of "video" that is then written.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(200, 5); ex.responseBody.use { it.write("video".toByteArray()) } }
        start()
    }
    /**
     * Built from the bound port, so it depends on server being initialized first, which the field
     * order ensures.
     */
    private val video = "http://127.0.0.1:${server.address.port}/v.mp4"
    /**
     * LegacyStatuses.grant() runs first through let, before the activity is built and set up; its
     * result is discarded.
     */
    private val fb = LegacyStatuses.grant().let { Robolectric.buildActivity(FacebookActivity::class.java).setup().get() }

    @After
    fun tearDown() = server.stop(0)

    /** The page navigates to [link]: an ordinary link loads, a video's asks Play or Download. */
    @Suppress("DEPRECATION")
    private fun tap(link: String): AlertDialog {
        val web = fb.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        // An ordinary page must not be intercepted, so the client is shown to let normal
        // navigation through before the video link is tried.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/home.php"))
        // True means the client consumed the video link; the dialog it showed is then the latest
        // one ShadowDialog recorded.
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aTappedVideoIsDownloadedToStorySaverFacebook() {
        // The local video URL rides in the src parameter, escaped by Uri.encode so it stays a
        // single query value; the positive button is Download.
        tap("https://m.facebook.com/video_redirect/?src=" + Uri.encode(video)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val snackbar = { fb.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString() }
        // The download finishes off the main thread, so the test idles until the snackbar text
        // matches instead of asserting at once.
        idleUntil { snackbar() == "Downloade Complete" }
        // single() also asserts that exactly one file was written to StorySaver/Facebook.
        val saved = File(Environment.getExternalStorageDirectory(), "StorySaver/Facebook").listFiles()!!.single()
        assertEquals("video", saved.readText())
        assertTrue(saved.name.startsWith("fb_video_"))
    }

    @Test
    fun aTappedVideoPlaysInTheOnlineVideoPlayer() {
        // Here the bare video URL is tapped and the negative button, Play, is chosen.
        tap(video).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { shadowOf(fb).peekNextStartedActivity() != null }
        val started = shadowOf(fb).nextStartedActivity
        assertEquals(OnlineVideoPlayer::class.java.name, started.component!!.className)
        // The captured intent is replayed into a new OnlineVideoPlayer so its current media item
        // can be compared with the served URL.
        val player = Robolectric.buildActivity(OnlineVideoPlayer::class.java, started).setup().get()
        assertEquals(Uri.parse(video), player.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri)
    }
}
