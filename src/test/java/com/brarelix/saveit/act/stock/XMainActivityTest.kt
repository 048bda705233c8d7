package com.brarelix.saveit.act.stock

import android.content.Intent
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.adapter.Adapter
import com.brarelix.saveit.ui.GridRecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class XMainActivityTest {

    private fun main(intent: Intent? = null): MainActivity {
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { XEnv.idle(100) }
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun nav(main: MainActivity, id: Int): Intent? {
        val view = main.findViewById<NavigationView>(R.id.nav_view)
        view.menu.performIdentifierAction(id, 0)
        XEnv.idle()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun tabsListTheStatusFolderBehindTheCertificateDialog() {
        XEnv.device()
        XEnv.place("WhatsApp/Media/.Statuses", "a.jpg", "b.png", "c.mp4", "note.txt")
        val main = main(Intent().setAction("com.brarelix.saveit.SHORTCUT").putExtra("whichTab", "video"))
        XEnv.settle { main.findViewById<GridRecyclerView>(R.id.recycler_view)?.adapter != null }
        XEnv.idle(100)
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(1, pager.currentItem)
        assertEquals(listOf("Images", "Videos"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        val grids = (0..1).map { (pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(it).view!!
            .findViewById<GridRecyclerView>(R.id.recycler_view).adapter as Adapter }
        assertEquals(listOf("b.png", "a.jpg"), grids[0].list.map { it.substringAfterLast('/') })
        assertEquals(listOf("c.mp4"), grids[1].list.map { it.substringAfterLast('/') })
        val titles = XEnv.dialogs().map { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() }
        assertTrue(titles.toString(), "Piracy Detected" in titles && "Whats New" in titles)
    }

    @Test
    fun drawerGatesAnswerUnpaid() {
        XEnv.device()
        val main = main()
        assertEquals(null, nav(main, R.id.business))
        val buy = XEnv.dialog()
        assertEquals("Purchase", buy.getButton(AlertDialog.BUTTON_POSITIVE).text)
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(null, nav(main, R.id.ps_lite))
        XEnv.idle(2500)
        val notFound = XEnv.dialog()
        assertEquals("Cancel" to null, notFound.getButton(AlertDialog.BUTTON_NEGATIVE).text to notFound.getButton(AlertDialog.BUTTON_POSITIVE)?.text?.takeIf { it.isNotEmpty() })
        assertEquals(null, nav(main, R.id.rads))
        assertEquals("Remove Ads", XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        val gb = nav(main, R.id.gb)!!
        assertEquals(OtherStatuses::class.java.name to "gb", gb.component!!.className to gb.getStringExtra("type"))
        assertEquals(SettingsActivity::class.java.name, nav(main, R.id.settings)!!.component!!.className)
        assertEquals("market://details?id=com.brarelix.saveit", nav(main, R.id.rate)!!.dataString)
        assertEquals("Thank You", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionsAndExit() {
        XEnv.device()
        val main = main()
        shadowOf(main).clickMenuItem(R.id.tut)
        assertEquals("Ok!", XEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        shadowOf(main).clickMenuItem(R.id.share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/plain", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
        main.onBackPressed()
        XEnv.idle()
        val exit = XEnv.dialog()
        assertEquals("Sure to exit App?", message(exit))
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        XEnv.idle()
        assertTrue(main.isFinishing)
    }
}
