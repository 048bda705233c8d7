/*
 * Drives MainActivity's status tabs end to end in Robolectric. It covers per-tab listing and
 * order, opening StatusViewerActivity, the empty view and pull-to-refresh, and multi-select with
 * share, save and delete. It also checks saving a selection larger than the work input cap. Tests
 * wait for loading through grid, which idles the looper and sleeps until the RecyclerView settles,
 * and they poll the save folder for files written by workers. Each test gets a synchronous test
 * WorkManager, a granted statuses folder and notification permission.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brarelix.saveit.R
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.ui.activities.main.MainActivity
import com.brarelix.saveit.ui.activities.viewers.StatusViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StatusesFolder.grant()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Advances the paused main looper's clock by 100 ms and runs what falls due, so delayed posts
     * fire too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * visible() attaches the window, so the grids get laid out and their childCount and scroll
     * checks mean something.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" followed by its item id, which
     * is the position unless the adapter overrides getItemId.
     */
    private fun tab(main: MainActivity, tab: Int) = main.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView()

    /** Tab [tab]'s grid once it holds [count] statuses and shows all or a screenful (they load on the IO dispatcher). */
    private fun grid(main: MainActivity, tab: Int, count: Int): RecyclerView {
        // Switching without smooth scroll makes the tab's page current at once.
        main.activityBinding.viewPager.setCurrentItem(tab, false)
        var grid: RecyclerView? = null
        repeat(100) {
            idle()
            grid = main.supportFragmentManager.findFragmentByTag("f$tab")?.view?.findViewById(R.id.recyclerView)
            // Either every item has a laid-out child, or the grid can scroll further, as with 120
            // statuses that overflow one screen.
            if (grid?.adapter?.itemCount == count && (grid!!.childCount == count || grid!!.canScrollVertically(1))) return grid!!
            Thread.sleep(20)
        }
        // This is reached after 100 rounds of 100 ms looper time plus a 20 ms sleep. fail always
        // throws; the throw after it only gives this branch the Nothing type the RecyclerView
        // return needs.
        fail("tab $tab shows ${grid?.adapter?.itemCount} statuses, not $count")
        throw AssertionError()
    }

    /**
     * Skips other started activities. If none is the viewer, nextStartedActivity returns null,
     * which ends the sequence, and first throws NoSuchElementException.
     */
    private fun viewerIntent(main: MainActivity) =
        generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == StatusViewerActivity::class.java.name }

    /**
     * The cast to StatusItem is unchecked and throws ClassCastException for any other item.
     */
    private fun names(viewer: Intent) = (viewer.getSerializableExtra("statusItems") as ArrayList<*>).map { (it as StatusItem).fileName }

    /**
     * Counts only laid-out children, so it is exact only while the whole selection is on screen.
     */
    private fun selected(grid: RecyclerView) = (0 until grid.childCount).count { grid.getChildAt(it).findViewById<View>(R.id.check).visibility == View.VISIBLE }

    @Test
    fun tabsListTheirStatusesNewestFirstAndATapOpensTheViewerThere() {
        StatusesFolder.add("a.jpg", 30)
        StatusesFolder.add("b.png", 10)
        StatusesFolder.add("c.mp4", 20)
        StatusesFolder.add("d.opus", 5)
        // notes.txt appears in neither tab, and d.opus is listed with the videos.
        StatusesFolder.add("notes.txt", 1)
        val main = home()

        // Newest first puts b.png ahead of a.jpg, so tapping the second cell opens a.jpg at
        // position 1, with the whole tab's list.
        grid(main, 0, 2).getChildAt(1).performClick()
        val images = viewerIntent(main)
        assertEquals(listOf("b.png", "a.jpg"), names(images))
        assertEquals(1, (images.getSerializableExtra("intentHolder") as IntentHolder).position)

        // The video tab lists d.opus, then c.mp4. Tapping its first cell marks the viewer's holder
        // as video.
        grid(main, 1, 2).getChildAt(0).performClick()
        val videos = viewerIntent(main)
        assertEquals(listOf("d.opus", "c.mp4"), names(videos))
        assertTrue((videos.getSerializableExtra("intentHolder") as IntentHolder).isVideo)
    }

    @Test
    fun anEmptyFolderSaysSoAndPullToRefreshFindsNewStatuses() {
        val main = home()
        grid(main, 0, 0)
        val emptyView = tab(main, 0).findViewById<View>(R.id.emptyView)
        assertEquals(View.VISIBLE, emptyView.visibility)
        assertEquals(app.getString(R.string.no_image_status), tab(main, 0).findViewById<TextView>(R.id.emptyViewText).text)

        // Added after the first load, so it shows only if the refresh reloads the folder.
        StatusesFolder.add("new.jpg", 0)
        val refresh = tab(main, 0).findViewById<SwipeRefreshLayout>(R.id.refresh)
        // setRefreshing(true) does not call the listener, so the private mListener field is read
        // by reflection and its onRefresh is invoked as a pull would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        grid(main, 0, 1)
        assertEquals(View.GONE, emptyView.visibility)
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp") // wide enough for all four action items
    fun longPressSelectsThenSelectAllShareSaveAndDeleteWithTheNotice() {
        StatusesFolder.add("a.jpg", 30)
        StatusesFolder.add("b.jpg", 10)
        val main = home()
        val grid = grid(main, 0, 2)
        // Action items live in the activity's window outside the fragment's view, so they are
        // looked up from the decor view. Each click is followed by idle.
        fun action(id: Int) = main.window.decorView.findViewById<View>(id).performClick().also { idle() }

        // A long press starts the selection with that cell. chk_unchk then selects all, and
        // pressing it again clears all.
        grid.getChildAt(0).performLongClick()
        idle()
        assertEquals(1, selected(grid))
        action(R.id.chk_unchk)
        assertEquals(2, selected(grid))
        action(R.id.chk_unchk)
        assertEquals(0, selected(grid))

        grid.getChildAt(0).performLongClick()
        action(R.id.chk_unchk)
        action(R.id.share)
        // The share goes through a chooser whose EXTRA_INTENT holds ACTION_SEND_MULTIPLE, with the
        // URIs in grid order.
        val chooser = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, chooser.action)
        assertEquals(listOf(StatusesFolder.uri("b.jpg"), StatusesFolder.uri("a.jpg")),
            chooser.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        grid.getChildAt(0).performLongClick()
        action(R.id.chk_unchk)
        action(R.id.save)
        val saved = File(Environment.getExternalStorageDirectory(), "StorySaver")
        // Saving runs as background work, so the folder is polled up to 100 times before the
        // check.
        repeat(100) { if (saved.list().orEmpty().size < 2) { Thread.sleep(20); idle() } }
        assertEquals(setOf("a.jpg", "b.jpg"), saved.list()!!.toSet())

        // With b.jpg listed first, the second cell is a.jpg.
        grid.getChildAt(1).performLongClick()
        action(R.id.delete)
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        // Ticking the notice's box before confirming stores false under multiDeleteNotice.
        notice.findViewById<CheckBox>(R.id.notice_checkbox)!!.isChecked = true
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting for the grid to drop to one item also waits for the deletion to finish.
        grid(main, 0, 1)
        assertFalse(File(StatusesFolder.dir, "a.jpg").exists())
        assertFalse(preferences(app, "multiDeleteNotice").getBoolean("multiDeleteNotice", true))
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    fun aSelectionPastTheWorkInputCapIsAllSaved() {
        // 120 statuses, which the test's name places past the work input cap. Selecting all of
        // them must still save every one.
        repeat(120) { StatusesFolder.add("s$it.jpg", it) }
        val main = home()
        grid(main, 0, 120).getChildAt(0).performLongClick()
        idle()
        main.window.decorView.findViewById<View>(R.id.chk_unchk).performClick()
        main.window.decorView.findViewById<View>(R.id.save).performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "StorySaver")
        // Up to 200 rounds of 20 ms sleep and idling before the count is checked.
        repeat(200) { if (saved.list().orEmpty().size < 120) { Thread.sleep(20); idle() } }
        assertEquals(120, saved.list()!!.size)
    }
}
