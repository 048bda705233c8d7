/*
 * Opens FAQActivity with a persisted tree URI already stored, then taps each of the seven cards in
 * turn. After each tap it checks that the newest dialog's message shows that card's answer string.
 * The latest dialog is read straight after each click with no main-looper idling, so every card
 * must show its dialog synchronously.
 */
package com.brarelix.saveit.ui.activities.main

import android.view.View
import android.widget.TextView
import com.brarelix.saveit.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import unnamed.preferences

@RunWith(RobolectricTestRunner::class)
class FAQActivityTest {
    @Test
    fun eachCardOpensItsAnswer() {
        val app = RuntimeEnvironment.getApplication()
        preferences(app, "persistedTreeUri").edit().putString("uri", "content://tree").apply()
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        mapOf(
            R.id.card0 to R.string.faq_allow_image_perms, R.id.card1 to R.string.faq_rate_us,
            R.id.card2 to R.string.faq_dont_see_status, R.id.card3 to R.string.faq_clear_cache,
            R.id.card4 to R.string.faq_whatsapp_indicator, R.id.card5 to R.string.faq_save_stickers,
            R.id.card6 to R.string.faq_dark_mode
        ).forEach { (card, answer) ->
            faq.findViewById<View>(card).performClick()
            // android.R.id.message is the framework alert's message view, so each answer must be
            // set as the dialog message and not placed in a custom layout.
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
            assertEquals(faq.getString(answer), message.text.toString())
        }
    }
}
