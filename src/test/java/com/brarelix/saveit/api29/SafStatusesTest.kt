/*
 * Exercises the storage-access-framework path. SafPermissionActivity either forwards straight to
 * MainActivity when a tree URI is already stored in the persistedTreeUri preferences, or asks for
 * one with ACTION_OPEN_DOCUMENT_TREE and stores the returned URI. The other tests host a
 * NewStatusFragment in OtherStatuses with type business and the primary-volume tree URI granted,
 * and check ordering, opening, deleting, the empty state and a refused delete. Deletion goes
 * through the fragment's private callback field, reached by reflection, and then the confirm
 * dialog; deleteFirst packages that sequence and waits for the action mode to end.
 */
package com.brarelix.saveit.api29

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.ExternalStorageDocuments
import com.brarelix.saveit.R
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.activities.LegacyStatuses.idleUntil
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.main.OtherStatuses
import com.brarelix.saveit.activities.viewers.ImageViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SafStatusesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tree URI for the primary volume's root; tests store its string form as the granted folder.
     */
    private val root = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:")

    /**
     * Hosts a new fragment on android.R.id.content; commitNow attaches it synchronously, so its
     * view exists when this returns. notif is passed as isFromNotif.
     */
    private fun grid(notif: Boolean = false): NewStatusFragment {
        val host = Robolectric.buildActivity(OtherStatuses::class.java, Intent(app, OtherStatuses::class.java)
            .putExtra("type", "business").putExtra("isRewarded", true).putExtra("isFromNotif", notif)).setup().visible().get()
        return NewStatusFragment().also { host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
    }

    private fun deleteFirst(grid: NewStatusFragment) {
        grid.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        // callback is private, so reflection fetches the ActionMode.Callback the long press
        // started, letting the test trigger delete without inflating a real menu.
        val actions = NewStatusFragment::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(grid) as android.view.ActionMode.Callback
        actions.onActionItemClicked(grid.actionMode!!, RoboMenuItem(R.id.delete))
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The action mode closes once the delete completes, so waiting on it orders later
        // assertions after the delete.
        idleUntil { grid.actionMode == null }
    }

    @Test
    fun safScreenWithTheFolderGrantedOpensTheMainScreenAndCloses() {
        LegacyStatuses.grant()
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val saf = Robolectric.buildActivity(SafPermissionActivity::class.java).setup().get()
        // With a tree URI already stored, the activity starts MainActivity and finishes without
        // asking.
        assertEquals(MainActivity::class.java.name, shadowOf(saf).nextStartedActivity.component!!.className)
        assertTrue(saf.isFinishing)
    }

    @Test
    fun safScreenAsksForTheFolderOnceThenOpensTheMainScreen() {
        LegacyStatuses.grant()
        val saf = Robolectric.buildActivity(SafPermissionActivity::class.java).setup().get()
        val ask = shadowOf(saf).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.action)
        // Feeding the picker result back with root as its data makes the activity persist the URI
        // and move on.
        shadowOf(saf).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(root))
        assertEquals(root.toString(), app.getSharedPreferences("persistedTreeUri", 0).getString("uri", null))
        assertEquals(MainActivity::class.java.name, shadowOf(saf).nextStartedActivity.component!!.className)
    }

    @Test
    fun treeGridListsRecentImagesOpensThemAndDeletes() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        // The expected order, b.jpg then a.jpg, follows the ages given, smaller age first; v.mp4
        // is not expected in this image grid, which is why two items are awaited.
        LegacyStatuses.add("a.jpg", age = 20); LegacyStatuses.add("b.jpg", age = 10); LegacyStatuses.add("v.mp4")
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val host = Robolectric.buildActivity(OtherStatuses::class.java,
            Intent(app, OtherStatuses::class.java).putExtra("type", "business").putExtra("isRewarded", true)).setup().visible().get()
        val grid = NewStatusFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, grid).commitNow()
        // myAdapter is null until loading ends, hence the safe call.
        idleUntil { grid.myAdapter?.itemCount == 2 }
        assertEquals(listOf("b.jpg", "a.jpg"), grid.myAdapter!!.objectArrayList.map { it.name })

        val list = grid.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).performClick()
        val viewer = shadowOf(host).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer receives the whole list of two, not only the tapped item.
        assertEquals(2, viewer.getStringArrayListExtra("objectArrayList")!!.size)

        // Child 1 is a.jpg in the sorted list, so confirming the delete must remove a.jpg from the
        // status folder.
        list.getChildAt(1).performLongClick()
        val actions = NewStatusFragment::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(grid) as android.view.ActionMode.Callback
        actions.onActionItemClicked(grid.actionMode!!, RoboMenuItem(R.id.delete))
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { grid.myAdapter!!.itemCount == 1 }
        assertFalse(File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/a.jpg").exists())
    }

    @Test
    fun withoutAGrantedFolderOrItsStatusFolderTheGridIsEmpty() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        // Two cases named in the test: the stored value is empty, or the root is granted but no
        // status files were added; both must show the empty view.
        for (uri in listOf("", root.toString())) {
            app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", uri).commit()
            val grid = grid()
            idleUntil { grid.requireView().findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, grid.requireView().findViewById<View>(R.id.emptyView).visibility)
        }
    }

    @Test
    fun aTapAfterADeleteOpensTheStatusTapped() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        LegacyStatuses.add("a.jpg", age = 30); LegacyStatuses.add("b.jpg", age = 20); LegacyStatuses.add("c.jpg", age = 10)
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val grid = grid()
        idleUntil { grid.myAdapter?.itemCount == 3 }
        // Ages 30, 20 and 10 list c, b, a; removing position 0 leaves b, a, so tapping position 1
        // must send position 1 for the new two-item list.
        deleteFirst(grid)
        idleUntil { grid.myAdapter!!.itemCount == 2 }
        grid.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(1, shadowOf(grid.requireActivity()).nextStartedActivity.getIntExtra("position", -1))
    }

    @Test
    fun aGridOpenedFromANotificationListsEachStatusOnce() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        LegacyStatuses.add("a.jpg", age = 20); LegacyStatuses.add("b.jpg", age = 10)
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val grid = grid(notif = true)
        idleUntil { grid.myAdapter!!.itemCount > 2 }
        // Each status must appear exactly once, newest first, even when the grid is opened from a
        // notification.
        assertEquals(listOf("b.jpg", "a.jpg"), grid.myAdapter!!.objectArrayList.map { it.name })
    }

    @Test
    fun aStatusTheFolderRefusesToDeleteStaysListed() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        LegacyStatuses.add("a.jpg")
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val grid = grid()
        idleUntil { grid.myAdapter?.itemCount == 1 }
        // Registering null for the documents authority removes its provider, so the delete cannot
        // reach it.
        ShadowContentResolver.registerProviderInternal(ExternalStorageDocuments.AUTHORITY, null)
        deleteFirst(grid)
        // The item stays because the delete failed; deleteFirst has already waited for the action
        // mode to close, so no further wait is needed.
        assertEquals(1, grid.myAdapter!!.itemCount)
    }
}
