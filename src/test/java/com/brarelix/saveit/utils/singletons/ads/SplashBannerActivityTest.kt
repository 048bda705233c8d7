/*
 * Tests the activity that shows a preloaded banner. It takes the view from
 * SplashBannerAd.currentView, registers itself in activityRef and adds the banner to its content;
 * with nothing in the reference it finishes at once. Both tests seed the persisted tree URI first.
 */
package com.brarelix.saveit.utils.singletons.ads

import android.os.Looper
import com.brarelix.acv.AdContainerView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.SplashBannerAd
import unnamed.preferences
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SplashBannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun window() = Robolectric.buildActivity(`SplashBannerAd$SplashBannerActivity`::class.java).setup().visible().get()

    @Test
    fun showsThePreloadedBannerAndKeepsItOnBack() {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        val banner = AdContainerView(app).apply { loadAdView("test-banner") }
        shadowOf(Looper.getMainLooper()).idle()
        // The banner is handed over through a WeakReference, so the local banner keeps it alive
        // until the window takes it.
        SplashBannerAd.currentView = WeakReference(banner)
        val window = window()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(window, SplashBannerAd.activityRef.get())
        assertSame(window.findViewById<android.view.ViewGroup>(android.R.id.content), banner.parent)
        assertTrue(window.adShown)
        // Back is consumed while the ad shows, so the window stays open.
        window.onBackPressedDispatcher.onBackPressed()
        assertFalse(window.isFinishing)
    }

    @Test
    fun withoutABannerItCloses() {
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        SplashBannerAd.currentView = WeakReference(null)
        assertTrue(window().isFinishing)
    }
}
