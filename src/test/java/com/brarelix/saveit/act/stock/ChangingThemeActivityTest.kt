package com.brarelix.saveit.act.stock

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.act.XEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangingThemeActivityTest {

    @Test
    fun showsTheNewPrimaryForASecondThenMain() {
        XEnv.device()
        PreferenceManager.getDefaultSharedPreferences(XEnv.app).edit().putString("theme", "4").apply()
        val activity = Robolectric.buildActivity(ChangingThemeActivity::class.java).setup().get()
        val background = activity.findViewById<LinearLayout>(R.id.linear).background as ColorDrawable
        assertEquals(0xFF1565C0.toInt(), background.color)
        XEnv.idle(1000)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
    }
}
