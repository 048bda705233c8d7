/*
 * Tests the status grid's selection handling in MainActivity: a tap opens ImageViewer at the
 * tapped index, a long press starts an action mode, and the SelectionCallback actions select all,
 * save, repost and delete. open() places three images and two videos in the statuses folder,
 * builds the activity and waits until the chosen tab's adapter holds count items, three images on
 * tab 0 or two videos on tab 1. action() runs one menu item through a new SelectionCallback and
 * idles so its effects are visible before asserting.
 */
package com.brarelix.saveit.frags

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.act.stock.MainActivity
import com.brarelix.saveit.act.viewers.ImageViewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GridSelectionTest {

    private lateinit var main: MainActivity
    private lateinit var grid: BaseFragment

    private fun open(tab: Int = 0, count: Int = 3): List<String> {
        XEnv.device()
        val paths = XEnv.place("WhatsApp/Media/.Statuses", "a.jpg", "b.jpg", "c.jpg", "d.mp4", "e.mp4")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        grid = (main.findViewById<ViewPager>(R.id.viewpager).adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(tab) as BaseFragment
        XEnv.settle { grid.myAdapter.itemCount == count }
        return paths
    }

    private fun action(id: Int) { SelectionCallback(grid).onActionItemClicked(grid.actionMode, RoboMenuItem(id)); XEnv.idle() }

    @Test
    fun tapOpensTheViewerLongPressSelectsAndSelectAllSaves() {
        open()
        grid.onItemClicked(1)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(ImageViewer::class.java.name, view.component!!.className)
        assertEquals(1, view.getIntExtra("position", -1))
        // The viewer receives the adapter's whole list under "list", not only the tapped path.
        assertEquals(grid.myAdapter.list, view.getStringArrayListExtra("list"))
        grid.onItemLongClicked(0)
        // The action mode title is the selected count as text.
        assertEquals("1", grid.actionMode.title)
        // chk_unchk goes from one selected item to all three images.
        action(R.id.chk_unchk)
        assertEquals(3, grid.myAdapter.selectedItemCount)
        action(R.id.save)
        assertNull(grid.actionMode)
        assertEquals(0, grid.myAdapter.selectedItemCount)
        // Saving copies the selection into StorySaver under the original names, then closes the
        // action mode and clears the selection.
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), File(Environment.getExternalStorageDirectory(), "StorySaver").list()!!.sorted())
    }

    @Test
    fun repostSendsTheSelection() {
        open()
        grid.onItemLongClicked(0)
        // While the action mode is open a tap toggles selection, so items 0 and 2 are sent
        // together.
        grid.onItemClicked(2)
        action(R.id.repost)
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun repostOfVideosSendsThemAsVideos() {
        open(tab = 1, count = 2)
        grid.onItemLongClicked(0)
        action(R.id.repost)
        assertEquals("video/*", shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun deleteAsksUntilToldNotTo() {
        val paths = open()
        grid.onItemLongClicked(0)
        action(R.id.delete)
        val notice = XEnv.dialog()
        // Ticking the checkbox before confirming stores false under show_notice_image.
        notice.findViewById<AppCompatCheckBox>(R.id.notice_checkbox)!!.isChecked = true
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        // Position 0 held paths[2], c.jpg; after its removal b.jpg, paths[1], moves to position 0
        // for the second delete.
        assertFalse(File(paths[2]).exists())
        assertEquals(2, grid.myAdapter.itemCount)
        assertFalse(main.getSharedPreferences("show_notice_image", Context.MODE_PRIVATE).getBoolean("show_notice_image", true))
        grid.onItemLongClicked(0)
        action(R.id.delete)
        // With the notice turned off the second delete shows no new dialog, so the latest dialog
        // is still the first one.
        assertTrue(notice === XEnv.dialog())
        assertFalse(File(paths[1]).exists())
        assertNull(grid.actionMode)
    }

    @Test
    fun aMissingFolderShowsTheEmptyView() {
        XEnv.device()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = main.findViewById<android.widget.TextView>(R.id.empty_view)
        // With no statuses folder placed, the grid shows its empty view once loading settles.
        XEnv.settle { empty.visibility == android.view.View.VISIBLE }
        assertEquals(android.view.View.VISIBLE, empty.visibility)
    }
}
