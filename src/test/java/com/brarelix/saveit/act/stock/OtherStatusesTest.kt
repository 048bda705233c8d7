package com.brarelix.saveit.act.stock

import android.content.Intent
import android.widget.TextView
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.adapter.Adapter
import com.brarelix.saveit.ui.GridRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtherStatusesTest {

    private fun open(type: String): OtherStatuses {
        val intent = Intent(XEnv.app, OtherStatuses::class.java).putExtra("type", type)
        return Robolectric.buildActivity(OtherStatuses::class.java, intent).setup().get()
    }

    @Test
    fun gbListsItsFolderAndSaysTheAppIsMissing() {
        XEnv.device()
        XEnv.place("GBWhatsApp/Media/.Statuses", "g.jpg", "h.mp4")
        val gb = open("gb")
        XEnv.settle { gb.findViewById<GridRecyclerView>(R.id.recycler_view)?.adapter != null }
        assertEquals("GB Statuses", gb.supportActionBar!!.title)
        assertEquals("G.B App not Installed!", gb.findViewById<TextView>(R.id.snackbar_text).text.toString())
        val grid = gb.findViewById<GridRecyclerView>(R.id.recycler_view).adapter as Adapter
        assertEquals(listOf("g.jpg"), grid.list.map { it.substringAfterLast('/') })
    }

    @Test
    fun paidTypesCloseUnpaid() {
        XEnv.device()
        for ((type, title) in listOf("business" to "Business Statuses", "ps" to "Parallel Space Statuses", "psLite" to "P.S Lite Statuses")) {
            val screen = open(type)
            assertEquals(title, screen.supportActionBar!!.title)
            assertTrue(type, screen.isFinishing)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please 'Unlock'"))
        }
    }
}
