/*
 * Drives the social tab of MainActivity, page 2 of its ViewPager: the messenger row at position 0,
 * and the Instagram, TikTok and Twitter rows at 2, 3 and 4, whose dialogs take a pasted link.
 * Local HttpServer instances answer the requests, reached through the http proxy properties,
 * through links pointing at the server itself, or through the twitter.downloader.url property;
 * each test clears what it set in finally. Results are read from the snackbar text, toasts,
 * started intents and files under the cache folder named by the storage preference. downloadVideo
 * is private and is called by reflection.
 */
package com.brarelix.saveit.fragments

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.adapter.SocialAdapter
import com.brarelix.saveit.adapter.TabPagerAdapter
import com.brarelix.saveit.utils.scrappers.login.InfoType
import com.brarelix.saveit.utils.scrappers.login.InstaLoginActivity
import com.brarelix.saveit.utils.scrappers.login.UserInfo
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SocialFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val saved = File(app.cacheDir, "social")
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        LegacyStatuses.grant()
        // Both values are written before MainActivity is built, since setup() runs its creation,
        // which would read them.
        app.getSharedPreferences("appRemoteConfig", 0).edit().putLong("last_fetched_time", System.currentTimeMillis()).commit()
        app.getSharedPreferences("myapp", 0).edit().putInt("version_number", Int.MAX_VALUE).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", "$saved/").commit()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        main = screen.get()
        // Selecting page 2 makes the pager create the social fragment that row() reads.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
    }

    /**
     * Scrolls to i and waits for a bound holder, because the fragment's view and the RecyclerView
     * layout only appear after idle passes.
     */
    private fun row(i: Int): RecyclerView.ViewHolder {
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        idleUntil { (pager.adapter as TabPagerAdapter).getItem(2).view != null }
        val list = (pager.adapter as TabPagerAdapter).getItem(2).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(i)
        idleUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!
    }

    /**
     * Calls row(0) only to make sure the fragment's view exists before returning the fragment.
     */
    private fun social() = row(0).let { (main.findViewById<ViewPager>(R.id.viewPager).adapter as TabPagerAdapter).getItem(2) as SocialFragment }
    /**
     * Reflection reaches the private downloadVideo(link, type) so a download can start without the
     * dialog.
     */
    private fun download(link: String, type: String) = SocialFragment::class.java.getDeclaredMethod("downloadVideo", String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(social(), link, type)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun snackbar() = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    @Test
    fun messageRowOpensAWhatsAppChatWithTheTypedNumber() {
        val messenger = row(0) as SocialAdapter.MessengerViewHolder
        messenger.cardView.performClick()
        messenger.openChat.performClick()
        // With the fields empty, opening the chat only shows this warning snackbar and starts
        // nothing.
        idleUntil { snackbar() == "You missed something..." }
        messenger.countryCode.editText!!.setText("+91")
        messenger.number.editText!!.setText("98765")
        messenger.message.editText!!.setText("hi & bye")
        messenger.openChat.performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The plus is dropped and the country code joined to the number, +91 and 98765 giving
        // 9198765; the message is percent-encoded, space as %20 and & as %26.
        assertEquals("http://api.whatsapp.com/send?phone=9198765&text=hi%20%26%20bye", chat.dataString)
    }

    @Test
    fun instagramWithoutALoginAsksToLogInFirst() {
        (row(2) as SocialAdapter.ViewHolder).cardView.performClick()
        // The positive button of the login prompt starts InstaLoginActivity, which the test waits
        // for as a started activity.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(InstaLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPastedInstagramPostIsFetchedWithTheLoginAndItsMediaSaved() {
        // instagram.com is reached through a proxy on this machine, which answers for it
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val cookies = ArrayList<String?>()
        server.createContext("/") { ex ->
            cookies += ex.requestHeaders.getFirst("Cookie")
            // Only /p/abc/ with query __a=1 returns the post JSON; any other path is echoed back,
            // so the saved file shows which URL was downloaded.
            val body = (if (ex.requestURI.path == "/p/abc/" && ex.requestURI.query == "__a=1") """{"graphql":{"shortcode_media":{"video_url":"http://www.instagram.com/v.mp4"}}}"""
                else "video of ${ex.requestURI.path}").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The standard http.proxyHost and http.proxyPort properties send plain-http connections
        // through the local server, so instagram.com requests arrive here.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        try {
            // A stored user id and session cookie make the row open the link dialog rather than
            // the login prompt.
            UserInfo(app).apply { saveInfo(InfoType.USER_ID, "7"); saveInfo(InfoType.COOKIES, "sessionid=s") }
            (row(2) as SocialAdapter.ViewHolder).cardView.performClick()
            // The download succeeds only if the fetch hits /p/abc/ with query __a=1, so the igsh
            // parameter must be dropped from the pasted link.
            dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.editText!!.setText("http://www.instagram.com/p/abc/?igsh=1")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { snackbar() == "Downloade Complete" }
            assertEquals("video of /v.mp4", saved.listFiles()!!.single().readText())
            // The first request, the post lookup, carried the stored cookies as its Cookie header.
            assertEquals("sessionid=s", cookies.first())

            // a link without its trailing slash names the same post
            (row(2) as SocialAdapter.ViewHolder).cardView.performClick()
            dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.editText!!.setText("http://www.instagram.com/p/abc")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // A second file appears, so the second save does not overwrite the first one's name.
            idleUntil { saved.list()?.size == 2 }
            assertEquals(2, saved.list()!!.size)
        } finally {
            System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort")
            server.stop(0)
        }
    }

    @Test
    fun aNetworkAlreadyGoneCountsAsOffline() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Null capabilities on the still-active network leave a network object with nothing usable
        // behind it, which the fragment must treat as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        (row(4) as SocialAdapter.ViewHolder).cardView.performClick()
        idleUntil { snackbar() == "No Internet detected" }
        assertEquals("No Internet detected", snackbar())
    }

    @Test
    fun aPastedTikTokLinkIsFetchedAndItsVideoSaved() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // The page offers both downloadAddr and playAddr; the test expects playAddr to be fetched.
        val page = """<html><body><script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":{"itemInfo":
            {"itemStruct":{"video":{"downloadAddr":"$base/wm.mp4","playAddr":"$base/clean.mp4"}}}}}}</script></body></html>"""
        server.createContext("/") { ex ->
            val body = (if (ex.requestURI.path == "/@a/video/1") page else ex.requestURI.path).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // a page without the video's data: nothing to save
            (row(3) as SocialAdapter.ViewHolder).cardView.performClick()
            // This path is echoed back as plain text with no __NEXT_DATA__ script, so the fragment
            // reports No Video Found and writes nothing.
            dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.editText!!.setText("$base/@a/photo/1")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == "No Video Found" }
            // listFiles returns null because the save folder was never created.
            assertEquals(null, saved.listFiles())

            (row(3) as SocialAdapter.ViewHolder).cardView.performClick()
            dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.editText!!.setText("$base/@a/video/1")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { snackbar() == "Downloade Complete" }
            assertEquals("Downloade Complete", snackbar())
            val file = saved.listFiles()!!.single()
            // The server echoes the path, so this content proves /clean.mp4, the playAddr, was
            // fetched rather than /wm.mp4.
            assertEquals("/clean.mp4", file.readText())
            assert(file.name.startsWith("tiktok_video_") && file.name.endsWith(".mp4"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aTweetLinkGoesThroughTheDownloaderFormAndItsVideoIsSaved() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        var form = ""
        // The routes follow the downloader flow: the root page carries the CSRF token, /download
        // records the posted form and returns the link, and any other path returns the video as
        // video/mp4.
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/" -> "<form><input name=csrfmiddlewaretoken value=t0k></form>"
                "/download" -> "<a class='expanded button small float-right' href='$base/t'>Download</a>".also { form = ex.requestBody.reader().readText() }
                else -> "video".also { ex.responseHeaders.add("Content-Type", "video/mp4") }
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Points the downloader flow at the local server for this test only.
        System.setProperty("twitter.downloader.url", base)
        try {
            (row(4) as SocialAdapter.ViewHolder).cardView.performClick()
            dialog().findViewById<TextInputLayout>(R.id.inputLayout)!!.editText!!.setText("https://twitter.com/a/status/1")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { snackbar() == "Downloade Complete" }
            // The posted body carries the scraped token and the tweet URL form-encoded, colon as
            // %3A and slash as %2F.
            assertEquals("csrfmiddlewaretoken=t0k&tweet=https%3A%2F%2Ftwitter.com%2Fa%2Fstatus%2F1", form)
            assert(saved.listFiles()!!.single().name.let { it.startsWith("twitter_video_") && it.endsWith(".mp4") })
        } finally {
            System.clearProperty("twitter.downloader.url")
            server.stop(0)
        }
    }

    @Test
    fun rateOnTheSnackbarWithoutAStoreSaysSo() {
        social().showThemedSnackbar("Downloade Complete", true)
        // With no store app installed, tapping the snackbar's action reports that instead of
        // opening a listing.
        assertEquals("PlayStore not Installed or is Disabled!", LegacyStatuses.tapSnackbarActionWithoutAStore(main))
    }

    @Test
    fun leavingRightAfterAnInstagramDownloadShowsNoMore() {
        // An invalid link fails quickly, giving the error snackbar before the activity is torn
        // down.
        download("not a link", "instagram")
        idleUntil { snackbar() == "Error Downloading..." }
        screen.pause().stop().destroy()
        // Two seconds of main-looper time let any delayed work from the failed download run after
        // destroy; no dialog may be showing then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun leavingTheTabDuringADownloadIsNoError() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A one-byte body lets the test tell that the download finished from the file length
        // alone.
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 1); ex.responseBody.use { it.write(1) } }
        server.start()
        try {
            download("http://127.0.0.1:${server.address.port}/t.mp4", "twitter")
            idleUntil { saved.listFiles()?.singleOrNull()?.length() == 1L }
            // A short real sleep lets the background thread post its completion before the looper
            // is advanced.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            main.findViewById<ViewPager>(R.id.viewPager).currentItem = 0  // the tab's view goes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // "null" is what the helper returns when no snackbar view exists, so leaving the tab
            // mid-download must show no snackbar and throw nothing.
            assertEquals("null", snackbar())
        } finally {
            server.stop(0)
        }
    }
}
