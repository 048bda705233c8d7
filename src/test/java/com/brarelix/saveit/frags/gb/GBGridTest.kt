/*
 * Drives the status grid of the images tab under Robolectric. It seeds a status folder with two
 * images and a video, builds the activity and takes the first pager page's fragment, then waits
 * for its grid adapter. Taps and long presses go through the fragment and its action-mode callback
 * in a fixed order: select all, repost and save all act on the selection that the long press
 * opened, and save ends the action mode. A second long press reopens it for the delete, which
 * needs the dialog's positive button and an idle looper before the file and the list change.
 */
package com.brarelix.saveit.frags.gb

import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.act.stock.GBActivity
import com.brarelix.saveit.act.viewers.ImageViewer
import com.brarelix.saveit.adapter.Adapter
import com.brarelix.saveit.adapter.ViewPagerAdapter
import com.brarelix.saveit.ui.GridRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** Version S's status grid (the GB images tab): viewer, select all, repost, save, delete. */
@RunWith(RobolectricTestRunner::class)
class GBGridTest {

    @Test
    fun tapOpensTheViewerAndTheSelectionIsRepostedSavedAndDeleted() {
        XEnv.device()
        val paths = XEnv.place("GBWhatsApp/Media/.Statuses", "a.jpg", "b.jpg", "v.mp4")
        val gb = Robolectric.buildActivity(GBActivity::class.java).setup().get()
        val images = (gb.findViewById<ViewPager>(R.id.business_viewpager).adapter as ViewPagerAdapter).getItem(0) as GBImageListFragment
        val grid = images.requireView().findViewById<GridRecyclerView>(R.id.recycler_view)
        // The adapter is attached after a background load, so the grid is polled until it has one
        // instead of being read right after setup.
        XEnv.settle { grid.adapter != null }
        val adapter = grid.adapter as Adapter
        // Only the two images are listed, without the video, and b.jpg comes before a.jpg, so the
        // list is not in name order.
        assertEquals(listOf("b.jpg", "a.jpg"), adapter.list.map { File(it).name })

        images.onItemClicked(1)
        val view = shadowOf(gb).nextStartedActivity
        assertEquals(ImageViewer::class.java.name, view.component!!.className)
        // Adapter position 1 is a.jpg here, and the viewer gets that index as the "position"
        // extra.
        assertEquals(1, view.getIntExtra("position", -1))

        images.onItemLongClicked(0)
        images.callback.onActionItemClicked(GBImageListFragment.actionMode, RoboMenuItem(R.id.chk_unchk))
        // The action mode title shows how many items are selected: one after the long press, two
        // after select all.
        assertEquals("2", GBImageListFragment.actionMode.title.toString())
        images.callback.onActionItemClicked(GBImageListFragment.actionMode, RoboMenuItem(R.id.repost))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(gb).nextStartedActivity.action)
        images.callback.onActionItemClicked(GBImageListFragment.actionMode, RoboMenuItem(R.id.save))
        assertNull(GBImageListFragment.actionMode)
        // Saving copies both selected files into StorySaver under external storage and closes the
        // action mode, leaving the static field null.
        assertEquals(listOf("a.jpg", "b.jpg"), File(Environment.getExternalStorageDirectory(), "StorySaver").list()!!.sorted())

        images.onItemLongClicked(0)
        images.callback.onActionItemClicked(GBImageListFragment.actionMode, RoboMenuItem(R.id.delete))
        XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        // Adapter item 0 is b.jpg, the file the test expects at paths[1], so that file is the one
        // the delete must remove.
        assertFalse(File(paths[1]).exists())
        assertEquals(listOf("a.jpg"), adapter.list.map { File(it).name })
        assertNull(GBImageListFragment.actionMode)
    }
}
