/*
 * Drives the stickers tab of the main screen under Robolectric against the in-memory StickerPacks
 * catalogue, which setUp and tearDown both reset so that no test sees another test's packs or
 * online flag. Each test seeds packs with StickerPacks.write, builds the main activity through
 * stickersTab, then waits with idleUntil for the fragment's list or error view to settle before
 * checking rows, visibility and started activities. names reads titles only off the rows currently
 * laid out, so it is called only after a wait on the child count.
 */
package com.brarelix.saveit.stickles

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.stickles.StickerPacks.Pack
import com.brarelix.saveit.stickles.StickerPacks.idleUntil
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import com.brarelix.saveit.ui.fragments.stickles.StickersFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StickersTabTest {
    @Before
    fun setUp() = StickerPacks.reset()

    @After
    fun tearDown() = StickerPacks.reset()

    /**
     * Polls until a StickersFragment is attached and its loading view is GONE, which is true both
     * for a loaded list and for the offline error state. The view is reassigned on every pass
     * because the fragment may not exist yet on the first one, and the closing !! relies on
     * idleUntil returning only after the condition held.
     */
    private fun stickersTab(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        var view: View? = null
        idleUntil {
            view = activity.supportFragmentManager.fragments.filterIsInstance<StickersFragment>().firstOrNull()?.view
            // Loaded (or offline): the progress bar is gone.
            view?.findViewById<View>(R.id.loading)?.visibility == View.GONE
        }
        return activity to view!!
    }

    /**
     * Rows without a pack_name TextView are dropped by mapNotNull, so the extra row after the
     * packs never appears among the names.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView?>(R.id.pack_name)?.text?.toString()
    }

    @Test
    fun latestPacksShowNewestFirstAndMoreOpensTheCatalogue() {
        StickerPacks.write(Pack("cats", "Cats"), Pack("dogs", "Dogs"))
        val (activity, tab) = stickersTab()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        // Two packs give three items, the two pack rows plus one trailing row. Packs written as
        // cats then dogs must show Dogs first.
        idleUntil { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        assertEquals(listOf("Dogs", "Cats"), names(list))
        assertEquals(View.GONE, tab.findViewById<View>(R.id.loading).visibility)

        // Index 2 is the trailing row after the two packs, and clicking it must start
        // MoreStickersActivity.
        list.getChildAt(2).performClick()
        assertEquals(MoreStickersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineShowsTheRetryViewAndRetryLoads() {
        StickerPacks.write(Pack("cats", "Cats"))
        // Going offline before the tab is built makes the first load fail, so the error holder
        // shows in place of the list.
        StickerPacks.setOnline(false)
        val (_, tab) = stickersTab()
        val errorHolder = tab.findViewById<View>(R.id.error_holder)
        assertEquals(View.VISIBLE, errorHolder.visibility)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.loading).visibility)

        // Going online before tapping refresh lets the retry succeed: one pack plus the trailing
        // row gives the itemCount of 2 waited for below.
        StickerPacks.setOnline(true)
        tab.findViewById<View>(R.id.refresh).performClick()
        assertEquals(View.GONE, errorHolder.visibility)
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun shuffleReordersThePacks() {
        StickerPacks.write(Pack("a", "A"), Pack("b", "B"), Pack("c", "C"), Pack("d", "D"))
        val (_, tab) = stickersTab()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        // Four packs plus the trailing row make five children.
        idleUntil { list.childCount == 5 }
        val newestFirst = names(list)

        tab.findViewById<View>(R.id.shuffle).performClick()
        idleUntil { list.childCount == 5 }
        assertNotEquals(newestFirst, names(list))
        // The new order must equal the newest-first titles shuffled with a Random seeded with 1,
        // so the tab's shuffle has to produce exactly that seeded order.
        assertEquals(newestFirst.shuffled(kotlin.random.Random(1)), names(list))
    }

    @Test
    fun optionsMenuSearchOpensTheCatalogue() {
        StickerPacks.write(Pack("cats", "Cats"))
        val (activity, _) = stickersTab()
        // Page 2 is the stickers page. The search item exists only once the options menu for that
        // page has been rebuilt, hence the wait before clicking it.
        activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem = 2
        idleUntil { shadowOf(activity).optionsMenu?.findItem(R.id.search_stickers) != null }

        shadowOf(activity).clickMenuItem(R.id.search_stickers)
        assertEquals(MoreStickersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
