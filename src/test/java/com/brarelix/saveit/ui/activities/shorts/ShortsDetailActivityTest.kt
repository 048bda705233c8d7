/*
 * Drives ShortsDetailActivity over ShortsScraperHandler.shortsFileList, which open fills with
 * pages of ShortsFile before building the activity from a shortsUrl and shortsPagedIndex. Each
 * short is a 64-byte file in the cache dir, so playback and downloads need no network. playing
 * reads the media URI of the player attached to the pager's current page. setUp stores a tree URI
 * and sets the shorts_fling_ad_index config value through a system property. tearDown clears that
 * value and resets PipMode's flag, which is static and would otherwise leak into later tests.
 */
package com.brarelix.saveit.ui.activities.shorts

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import adapters.ShortsPagerAdapter
import audio.AudioFocus
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pip.PipMode
import unnamed.preferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShortsDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved shorts are expected in the StorySaver folder of external storage.
     */
    private val saved = File(Environment.getExternalStorageDirectory(), "StorySaver")

    @Before
    fun setUp() {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://statuses/tree/x").apply()
        System.setProperty("remoteconfig.shorts_fling_ad_index", "3")
    }

    @After
    fun tearDown() {
        System.clearProperty("remoteconfig.shorts_fling_ad_index")
        PipMode.isResumedFromPipMode = false
    }

    /** A local video file of the feed. */
    private fun short(name: String) = ShortsFile(Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(ByteArray(64) { 1 }) }).toString())

    /**
     * The vararg becomes the list of pages, each a list of shorts, and an empty vararg leaves the
     * feed empty. It returns the controller so tests can pause and resume.
     */
    private fun open(url: String, pagedIndex: Int, vararg pages: List<ShortsFile>) = pages.toList().let {
        ShortsScraperHandler.shortsFileList.value = it
        val intent = Intent(app, ShortsDetailActivity::class.java).putExtra("shortsUrl", url).putExtra("shortsPagedIndex", pagedIndex)
        Robolectric.buildActivity(ShortsDetailActivity::class.java, intent).setup().visible()
    }

    private fun pager(activity: Activity) = activity.findViewById<ViewPager2>(R.id.shortsPager)

    private fun playing(activity: Activity): String? {
        // ViewPager2's first child is its internal RecyclerView, and the holder for the current
        // item is the StyledPlayerView whose player is read.
        val page = (pager(activity).getChildAt(0) as androidx.recyclerview.widget.RecyclerView)
            .findViewHolderForAdapterPosition(pager(activity).currentItem)!!.itemView as StyledPlayerView
        return page.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    @Test
    fun playsTheOpenedShortThenTheNextAfterASwipeAndLoadsTheNextPage() {
        val (a, b, c) = listOf(short("a.mp4"), short("b.mp4"), short("c.mp4"))
        // Opened at a with pages [a, b] and [c], so a plays first. Swiping to index 1 plays b, and
        // the adapter then holds a, b, c, showing that the next page was appended.
        val shorts = open(a.url, 0, listOf(a, b), listOf(c)).get()
        assertEquals(a.url, playing(shorts))

        pager(shorts).setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(b.url, playing(shorts))
        assertEquals(listOf(a, b, c), (pager(shorts).adapter as ShortsPagerAdapter).items)
    }

    @Test
    fun downloadsTheShortAfterTheOneOnScreen() {
        val (a, b, c) = listOf(short("d.mp4"), short("e.mp4"), short("f.mp4"))
        open(b.url, 0, listOf(a, b, c))
        // The download runs off the main thread, so this polls up to 50 times at 20 ms, about one
        // second. Opened at e, only the short after it, f.mp4, is saved with its 64 bytes, while d
        // and e are not.
        repeat(50) { if (!File(saved, "f.mp4").exists()) Thread.sleep(20) }
        assertEquals(64L, File(saved, "f.mp4").length())
        assertFalse(File(saved, "d.mp4").exists() || File(saved, "e.mp4").exists())
    }

    @Test
    fun backReturnsTheIndexOfTheLastPageLoaded() {
        val (a, b, c) = listOf(short("a.mp4"), short("b.mp4"), short("c.mp4"))
        // the opened short is the last one loaded, so the next page is appended at once
        val shorts = open(a.url, 0, listOf(a), listOf(b), listOf(c)).get()
        // Started at paged index 0 with one more page appended straight away, back must finish
        // with RESULT_OK and return newIndex 1.
        shorts.onBackPressedDispatcher.onBackPressed()
        assertTrue(shorts.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(shorts).resultCode)
        assertEquals(1, shadowOf(shorts).resultIntent.getIntExtra("newIndex", -1))
    }

    @Test
    fun takesAudioFocusWhilePlayingAndNotBackAfterPictureInPicture() {
        val a = short("a.mp4")
        val controller = open(a.url, 0, listOf(a))
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Opening must request audio focus with exactly the request AudioFocus holds.
        val request = AudioFocus.currentRequest
        assertSame(request, audio.lastAudioFocusRequest.audioFocusRequest)

        // Pausing abandons that same request and clears currentRequest. Resuming with
        // isResumedFromPipMode set must not take focus again.
        controller.pause()
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
        assertNull(AudioFocus.currentRequest)
        PipMode.isResumedFromPipMode = true
        controller.resume()
        assertNull(AudioFocus.currentRequest)
    }

    @Test
    fun aBannerThatFailsToLoadIsHidden() {
        // The next banner load fails with code 3. The screen is opened with no pages, and the ad
        // container must then not be shown.
        MobileAds.failNextLoadWith = LoadAdError(3, "No fill")
        val shorts = open("", 0).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shorts.findViewById<AdContainerView>(R.id.adContainerView).isShown)
    }

    @Test(expected = NumberFormatException::class)
    fun aFlingAdIndexThatIsNotANumberStopsTheScreen() {
        // An empty fling ad index fails number parsing during start-up, and the
        // NumberFormatException propagates out of setup.
        System.setProperty("remoteconfig.shorts_fling_ad_index", "")
        open("", 0)
    }
}
