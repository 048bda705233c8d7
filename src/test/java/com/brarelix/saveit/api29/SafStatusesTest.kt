package com.brarelix.saveit.api29

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SafStatusesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:")

    @Test
    fun safScreenAsksForTheFolderOnceThenOpensTheMainScreen() {
        LegacyStatuses.grant()
        val saf = Robolectric.buildActivity(SafPermissionActivity::class.java).setup().get()
        val ask = shadowOf(saf).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.action)
        shadowOf(saf).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(root))
        assertEquals(root.toString(), app.getSharedPreferences("persistedTreeUri", 0).getString("uri", null))
        assertEquals(MainActivity::class.java.name, shadowOf(saf).nextStartedActivity.component!!.className)
    }

    @Test
    fun treeGridListsRecentImagesOpensThemAndDeletes() {
        StatusesFolder.serve()
        LegacyStatuses.grant()
        LegacyStatuses.add("a.jpg", age = 20); LegacyStatuses.add("b.jpg", age = 10); LegacyStatuses.add("v.mp4")
        app.getSharedPreferences("persistedTreeUri", 0).edit().putString("uri", root.toString()).commit()
        val host = Robolectric.buildActivity(OtherStatuses::class.java,
            Intent(app, OtherStatuses::class.java).putExtra("type", "business").putExtra("isRewarded", true)).setup().visible().get()
        val grid = NewStatusFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, grid).commitNow()
        idleUntil { grid.myAdapter?.itemCount == 2 }
        assertEquals(listOf("b.jpg", "a.jpg"), grid.myAdapter!!.objectArrayList.map { it.name })

        val list = grid.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).performClick()
        val viewer = shadowOf(host).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(2, viewer.getStringArrayListExtra("objectArrayList")!!.size)

        list.getChildAt(1).performLongClick()
        val actions = NewStatusFragment::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(grid) as android.view.ActionMode.Callback
        actions.onActionItemClicked(grid.actionMode!!, RoboMenuItem(R.id.delete))
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { grid.myAdapter!!.itemCount == 1 }
        assertFalse(File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/a.jpg").exists())
    }
}
