/*
 * Hosts a vertical ViewPager2 of short videos taken from ShortsScraperHandler's list of pages.
 * onCreate loads every page up to the index passed in, jumps to the short whose URL came in the
 * intent, and appends the next page at once if that short is the last one loaded. pagedIndex
 * tracks the last page appended and is handed back as "newIndex" when the user leaves with back.
 * Playback pauses and audio focus is dropped in onPause, resumes in onResume unless returning from
 * picture-in-picture, and the player for the current position is released in onDestroy.
 */
package com.brarelix.saveit.ui.activities.shorts

import adapters.ShortsPagerAdapter
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import audio.AudioFocus
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import downloads.ShortsDownloader
import handlers.ShortsLifecycleHandler
import pip.PipMode
import shortsdetail.ShortsDetailActions
import shortsdetail.ShortsPageCallback
import storage.StorageUtils
import util.VersionUtils

/**
 * Activity that manages/shows/allows user to swipe between videos
 */

class ShortsDetailActivity : BaseActivity() {
    private var pendingIndex = 0
    /**
     * Index into shortsState of the last page added to the adapter; each page goes to addItems as
     * a whole.
     */
    private var pagedIndex = 0

    /** Pages of shorts that can be played */
    private val shortsState by lazy { ShortsScraperHandler.shortsFileList.value }
    private lateinit var pagerAdapter: ShortsPagerAdapter

    private val audioManagerState by lazy { getSystemService(AUDIO_SERVICE) as AudioManager? }

    /**
     * Adds one page only if it exists. With 3 pages and pagedIndex 1, page 2 is added and
     * pagedIndex becomes 2; with pagedIndex 2 nothing changes.
     */
    fun showNextShort() {
        // Check if next short exists, if it does load it
        if (shortsState.indices.contains(pagedIndex + 1)) {
            pagedIndex++
            pagerAdapter.addItems(shortsState[pagedIndex])
        }
    }

    fun downloadCurrentShort() {
        val pager = findViewById<ViewPager2>(R.id.shortsPager)

        val currentItem = pager.currentItem
        var size = pagerAdapter.itemCount

        // --size turns the count into the last position, so this runs only when the visible item
        // is not the last, and it downloads the item after it. With 5 items and current 2, size
        // becomes 4 and item 3 is downloaded; with current 4 nothing happens.
        if (size > 0 && currentItem != --size) {
            // download it
            val shortToDownload = pagerAdapter.items[currentItem + 1]
            val shortFileUrl = shortToDownload.url
            ShortsDownloader.downloadShort(shortFileUrl, StorageUtils.savedMediaStorageUri(this))
        }
    }

    override fun onBackPressedCompat() {
        val intent = Intent()
        // pagedIndex goes into the result before super runs, so the caller receives how far paging
        // went.
        intent.putExtra("newIndex", pagedIndex)
        setResult(RESULT_OK, intent)
        super.onBackPressedCompat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shorts_details)


        pagerAdapter = ShortsPagerAdapter(this)
        val intentShortsFileUrl = intent?.getStringExtra("shortsUrl")
        // A missing extra or intent gives page 0.
        pagedIndex = intent?.getIntExtra("shortsPagedIndex", 0) ?: 0

        findViewById<ViewPager2>(R.id.shortsPager).apply {
            adapter = pagerAdapter
            orientation = ViewPager2.ORIENTATION_VERTICAL
            this.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        }

        // Adds pages 0 through pagedIndex in order, skipping indexes past the end of the list; a
        // negative index adds nothing.
        if (pagedIndex >= 0) {
            for (i in 0..pagedIndex) {
                if (shortsState.indices.contains(i)) {
                    pagerAdapter.addItems(shortsState[i])
                }
            }
        }

        // indexOfFirst gives -1 when no loaded short has the intent's URL.
        val newIndex =
            pagerAdapter.items.indexOfFirst { short -> short.url == intentShortsFileUrl }
        findViewById<ViewPager2>(R.id.shortsPager).setCurrentItem(newIndex, false)

        // When the chosen short is the last one loaded, the next page is appended right away so
        // there is something to swipe to.
        if (newIndex == pagerAdapter.itemCount - 1) showNextShort()

        loadBanner()

        // toInt throws if the remote config value is not a valid integer, which would end onCreate
        // here.
        val flingAdIndex: Int = FirebaseRemoteConfig.getInstance().getString("shorts_fling_ad_index").toInt()

        findViewById<ViewPager2>(R.id.shortsPager).registerOnPageChangeCallback(
            ShortsPageCallback(this, flingAdIndex)
        )

        downloadCurrentShort()
    }

    private fun loadBanner() {
        val adContainerView = findViewById<AdContainerView>(R.id.adContainerView)
        adContainerView.loadAdView(
            getString(R.string.shorts_feed_bottom_banner),
            onFailedToLoad = ShortsDetailActions(this, 1)
        )
    }

    override fun onPause() {
        super.onPause()
        pagerAdapter.pausePlayback()
        val audioManager = audioManagerState
        if (audioManager != null) {
            // API 26 and above abandon focus with the request object and then clear
            // AudioFocus.currentRequest; older versions use the listener form with null.
            if (VersionUtils.isAtLeast(26)) {
                audioManager.abandonAudioFocusRequest(AudioFocus.focusRequest())
                AudioFocus.currentRequest = null
            } else {
                audioManager.abandonAudioFocus(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips resuming when the activity comes back from picture-in-picture.
        if (!PipMode.isResumedFromPipMode)
            pagerAdapter.resumePlayback(findViewById<ViewPager2>(R.id.shortsPager).currentItem)
    }

    override fun onDestroy() {
        super.onDestroy()
        pagerAdapter.pausePlayback()
        // Releases the player for the position shown at destruction time, after pausing playback.
        pagerAdapter.releasePlayer(findViewById<ViewPager2>(R.id.shortsPager).currentItem)
    }

    override fun onStart() {
        super.onStart()
        application?.let { ShortsLifecycleHandler.instance.onAppForegrounded(it) }
    }
}
