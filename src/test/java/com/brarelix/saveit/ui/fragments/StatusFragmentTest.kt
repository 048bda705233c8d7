/*
 * Exercises the status tabs against a fixture folder that each test fills before opening the
 * screen. Helpers reach a tab's StatusFragment by its pager tag, then its grid, its adapter's file
 * names and the viewer intent it started, so the tests assert on what is shown and launched.
 * Loading runs partly off the main thread, so idle advances both virtual and real time. The tests
 * cover opening viewers, a failed first viewer start, a recreated tab view, the empty state and
 * badge, multi-select actions, and the business type.
 */
package com.brarelix.saveit.ui.fragments

import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.brarelix.saveit.R
import com.brarelix.saveit.StatusesFolder
import com.brarelix.saveit.ui.activities.main.OtherStatusesActivity
import com.brarelix.saveit.ui.activities.viewers.ImageViewerActivity
import com.brarelix.saveit.ui.activities.viewers.VideoPlayerActivity
import com.brarelix.saveit.utils.documents.UriHolder
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class StatusFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StatusesFolder.grant()
    }

    /**
     * Five rounds, each advancing the main looper 100 ms of virtual time and sleeping 20 ms of
     * real time, let background loads post their results and have them handled.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    private fun open(type: String = "normal") = Robolectric.buildActivity(
        OtherStatusesActivity::class.java, Intent(app, OtherStatusesActivity::class.java).putExtra("type", type)
    ).setup().visible().get().also { idle() }

    /**
     * ViewPager2's fragment adapter tags each page "f" plus its item id, so tab 0 is found as
     * "f0".
     */
    private fun tab(activity: OtherStatusesActivity, i: Int) = activity.supportFragmentManager.findFragmentByTag("f$i") as StatusFragment

    private fun grid(activity: OtherStatusesActivity, i: Int) = tab(activity, i).requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun names(activity: OtherStatusesActivity, i: Int) = tab(activity, i).statusAdapter.statuses.map { File(it).name }

    /**
     * Pairs the started activity's class name with the last path segment of each URI in its
     * statusItems list, which is the file name for these fixtures.
     */
    private fun viewer(activity: OtherStatusesActivity) = shadowOf(activity).nextStartedActivity.let { intent ->
        intent.component!!.className to (intent.getSerializableExtra("statusItems") as List<*>).map { Uri.parse((it as UriHolder).uri).lastPathSegment }
    }

    @Test
    fun eachTabListsItsStatusesNewestFirstAndATapOpensItsViewerThere() {
        // The expected order puts b.png (10) before a.jpg (30), so a smaller second value sorts
        // earlier; notes.txt appears in neither tab.
        StatusesFolder.add("a.jpg", 30)
        StatusesFolder.add("b.png", 10)
        StatusesFolder.add("c.mp4", 20)
        StatusesFolder.add("notes.txt", 1)
        val activity = open()
        // Child 1 of the image grid is a.jpg, and the viewer is expected to get the whole image
        // list, not only the tapped file.
        grid(activity, 0).getChildAt(1).performClick()
        assertEquals(ImageViewerActivity::class.java.name to listOf("b.png", "a.jpg"), viewer(activity))

        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        idle()
        grid(activity, 1).getChildAt(0).performClick()
        assertEquals(VideoPlayerActivity::class.java.name to listOf("c.mp4"), viewer(activity))
    }

    @Test
    fun aViewerStartThatFailsWithTheWholeListOpensTheTappedStatusInAWindow() {
        StatusesFolder.add("a.jpg", 30)
        StatusesFolder.add("b.png", 20)
        StatusesFolder.add("c.jpg", 10)
        val activity = open()
        var fail = true
        // The monitor makes only the first activity start throw, so the tapped item must reach a
        // viewer through a second start.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent) = if (fail) { fail = false; throw RuntimeException("too large") } else null
        })
        // With c.jpg (10), b.png (20) and a.jpg (30) the grid order is c, b, a, so child 2 is
        // a.jpg, and the second intent's position must point at that file in whatever list it
        // carries.
        grid(activity, 0).getChildAt(2).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val items = (intent.getSerializableExtra("statusItems") as List<*>).map { Uri.parse((it as UriHolder).uri).lastPathSegment }
        assertEquals("a.jpg", items.getOrNull(intent.getIntExtra("position", -1)))
    }

    @Test
    fun aTabWhoseViewIsMadeAgainListsEachStatusOnce() {
        StatusesFolder.add("a.jpg", 30)
        val activity = open()
        val fragments = activity.supportFragmentManager
        // Detaching and reattaching rebuilds the fragment's view while keeping the fragment, so a
        // load that appended to the old list would show a.jpg twice.
        fragments.beginTransaction().detach(tab(activity, 0)).commitNow()
        fragments.beginTransaction().attach(tab(activity, 0)).commitNow()
        idle()
        assertEquals(listOf("a.jpg"), names(activity, 0))
    }

    @Test
    fun anEmptyFolderSaysSoAndANewStatusBadgesItsTabUntilTheTabIsTapped() {
        val activity = open()
        val view = tab(activity, 0).requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.emptyView).visibility)
        assertEquals(app.getString(R.string.no_image_status), view.findViewById<TextView>(R.id.emptyViewText).text)

        StatusesFolder.add("new.jpg", 0)
        val tab = activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!
        // The badge appears only after the folder change is noticed, so this idles up to 50 times
        // and stops once it exists; the list itself stays empty until the tab is selected.
        repeat(50) { if (tab.badge == null) idle() }
        assertEquals(1, tab.badge!!.number)
        assertEquals(emptyList<String>(), names(activity, 0))

        tab.select()
        assertEquals(listOf("new.jpg"), names(activity, 0))
        assertNull(tab.badge)
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp") // wide enough for all four action items
    fun longPressSelectsThenSelectAllSaveShareAndDeleteWithTheNotice() {
        StatusesFolder.add("a.jpg", 30)
        StatusesFolder.add("b.jpg", 10)
        val activity = open()
        val fragment = tab(activity, 0)
        fun action(id: Int) = activity.window.decorView.findViewById<View>(id).performClick().also { idle() }

        // The long press starts the action mode; chk_unchk then selects every status, and save
        // copies both into StorySaver and is expected to close the mode.
        grid(activity, 0).getChildAt(0).performLongClick()
        action(R.id.chk_unchk)
        assertEquals(2, fragment.statusAdapter.getSelectedStatusCount())
        action(R.id.save)
        assertEquals(setOf("a.jpg", "b.jpg"), File(Environment.getExternalStorageDirectory(), "StorySaver").list()!!.toSet())
        assertNull(fragment.actionMode)

        grid(activity, 0).getChildAt(0).performLongClick()
        action(R.id.share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)

        // Grid order is b.jpg then a.jpg, so child 1 selects a.jpg, which the delete must remove
        // from disk and from the list.
        grid(activity, 0).getChildAt(1).performLongClick()
        action(R.id.delete)
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        notice.findViewById<CheckBox>(R.id.notice_checkbox)!!.isChecked = true
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(StatusesFolder.dir, "a.jpg").exists())
        assertEquals(listOf("b.jpg"), names(activity, 0))
        assertFalse(app.getSharedPreferences("normal_show_notice_images", 0).getBoolean("normal_show_notice_images", true))
    }

    @Test
    fun businessStatusesNeedTheirPurchase() {
        // Opening with type business is expected to finish the activity at once when its purchase
        // is absent.
        assertTrue(open("business").isFinishing)
    }
}
