package com.brarelix.saveit.act.activity_receivers

import android.content.Intent
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.act.stock.MainActivity
import com.brarelix.saveit.act.stock.Splash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutsReceiverTest {

    private fun open(tab: String): Intent {
        val intent = Intent(XEnv.app, ShortcutsReceiver::class.java).putExtra("whichTab", tab)
        return shadowOf(Robolectric.buildActivity(ShortcutsReceiver::class.java, intent).setup().get()).nextStartedActivity
    }

    @Test
    fun opensTheTabOrSplashWithoutStorage() {
        XEnv.device(grant = false)
        assertEquals(Splash::class.java.name, open("video").component!!.className)
        XEnv.device()
        val main = open("video")
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("com.brarelix.saveit.SHORTCUT", main.action)
        assertEquals("video", main.getStringExtra("whichTab"))
    }
}
