/*
 * Checks the catalogue screen of sticker packs loaded from data written by StickerPacks, with that
 * shared state reset before and after each test. One test shows that twelve packs become twelve
 * rows with no extra entry. The other opens the screen with is_stickers_notif set, looks for the
 * analytics event in the Robolectric log, and then waits for the single pack to load.
 */
package com.brarelix.saveit.stickles

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.stickles.StickerPacks.Pack
import com.brarelix.saveit.stickles.StickerPacks.idleUntil
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.Analytics

@RunWith(RobolectricTestRunner::class)
class MoreStickersActivityTest {
    @Before
    fun setUp() = StickerPacks.reset()

    @After
    fun tearDown() = StickerPacks.reset()

    @Test
    fun catalogueListsEveryPackWithoutAMoreRow() {
        val packs = (1..12).map { Pack("p$it", "Pack $it") }.toTypedArray()
        StickerPacks.write(*packs)
        val activity = Robolectric.buildActivity(MoreStickersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter fills after a background load, so the looper is idled until it has rows;
        // reading itemCount right after setup could see zero.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Twelve packs give exactly twelve items, so no extra "more" row is appended at this
        // count.
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test
    fun openedFromTheNotificationItLogsTheEvent() {
        StickerPacks.write(Pack("cats", "Cats"))
        // Analytics.firebaseAnalytics is set before the activity is built, since the event is
        // expected to be logged during setup().
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), MoreStickersActivity::class.java).putExtra("is_stickers_notif", true)
        val activity = Robolectric.buildActivity(MoreStickersActivity::class.java, intent).setup().get()
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any {
            it.msg.startsWith("logEvent stickers_user_action") && it.msg.contains("action=Push Notification")
        })
        // Waiting for the one row lets the background load finish before the test ends and reset
        // runs.
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }
    }
}
