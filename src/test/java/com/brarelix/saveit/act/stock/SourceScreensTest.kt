package com.brarelix.saveit.act.stock

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.anjlab.android.iab.v3.BillingProcessor
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.act.viewers.VideoPlayer
import com.brarelix.saveit.adapter.Adapter
import com.brarelix.saveit.adapter.ViewPagerAdapter
import com.brarelix.saveit.frags.ps.PsVideoListFragment
import com.brarelix.saveit.ui.GridRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Version S's per-source screens, started by explicit intent. */
@RunWith(RobolectricTestRunner::class)
class SourceScreensTest {

    @After
    fun unpay() = BillingProcessor.testPurchases.clear()

    private fun grid(tab: Fragment): Adapter {
        val grid = tab.requireView().findViewById<GridRecyclerView>(R.id.recycler_view)
        XEnv.settle { grid.adapter != null }
        return grid.adapter as Adapter
    }

    private fun tab(screen: android.app.Activity, i: Int) =
        (screen.findViewById<ViewPager>(R.id.business_viewpager).adapter as ViewPagerAdapter).getItem(i)

    @Test
    fun businessPaidListsItsFolderAndRecordsTheNewestFile() {
        XEnv.device()
        BillingProcessor.testPurchases.add("business_statuses")
        val paths = XEnv.place("WhatsApp Business/Media/.Statuses", "a.jpg", "b.mp4")
        val screen = Robolectric.buildActivity(BusinessActivity::class.java).setup().get()
        assertFalse(screen.isFinishing)
        assertEquals(listOf("a.jpg"), grid(tab(screen, 0)).list.map { File(it).name })
        assertEquals(listOf("b.mp4"), grid(tab(screen, 1)).list.map { File(it).name })
        assertEquals("Business App not Installed!", screen.findViewById<TextView>(R.id.snackbar_text).text.toString())
        val latest = screen.getSharedPreferences("businessLatestFile", Context.MODE_PRIVATE).getLong("businessLatestFile", 0)
        assertEquals(File(paths[1]).lastModified(), latest)
    }

    @Test
    fun paidSourcesCloseUnpaid() {
        XEnv.device()
        for (cls in listOf(BusinessActivity::class.java, PsActivity::class.java, PsLiteActivity::class.java)) {
            assertTrue(cls.simpleName, Robolectric.buildActivity(cls).setup().get().isFinishing)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please 'Unlock'"))
        }
    }

    @Test
    fun psVideosOpenThePlayerAndRefreshFindsNewFiles() {
        XEnv.device()
        BillingProcessor.testPurchases.add("parallel_space")
        XEnv.place("parallel_intl/0/WhatsApp/Media/.Statuses", "v.mp4")
        val screen = Robolectric.buildActivity(PsActivity::class.java).setup().get()
        val videos = tab(screen, 1) as PsVideoListFragment
        assertEquals(1, grid(videos).itemCount)
        videos.onItemClicked(0)
        assertEquals(VideoPlayer::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        XEnv.place("parallel_intl/0/WhatsApp/Media/.Statuses", "v.mp4", "w.mp4")
        videos.refresh()
        XEnv.settle { grid(videos).itemCount == 2 }
        assertEquals(listOf("w.mp4", "v.mp4"), grid(videos).list.map { File(it).name })
    }
}
