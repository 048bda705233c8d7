/*
 * Shows a screen of FAQ cards, each of which opens an alert dialog with the answer text from a
 * string resource. Leaving through the toolbar's up arrow or through back both go through
 * onBackPressedCompat, which adds a slide-out animation.
 */
package com.brarelix.saveit.ui.activities.main

import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.brarelix.saveit.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import unnamed.showDialogSafely

class FAQActivity : BaseActivity() {

    /**
     * Builds an alert with one button whose click handler is empty, so the button does nothing
     * beyond closing the dialog, and hands the builder to showDialogSafely rather than showing it
     * here.
     */
    private fun showDialog(message: String) {
        val dialog = MaterialAlertDialogBuilder(this)

        dialog.setMessage(message)
        dialog.setPositiveButton("Okay!") { _, _ -> }

        showDialogSafely(dialog, this)
    }

    override fun onBackPressedCompat() {
        super.onBackPressedCompat()
        // The slide animation is applied after super so it replaces the default transition for
        // this exit.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        (findViewById<Toolbar>(R.id.toolbar).getChildAt(0) as TextView).setTypeface(Typeface.SERIF, Typeface.BOLD)
        // The !! depends on setSupportActionBar having just installed the toolbar; enabling
        // home-as-up shows the arrow handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<CardView>(R.id.card0).setOnClickListener {
            this.showDialog(getString(R.string.faq_allow_image_perms))
        }

        findViewById<CardView>(R.id.card1).setOnClickListener {
            this.showDialog(getString(R.string.faq_rate_us))
        }

        findViewById<CardView>(R.id.card2).setOnClickListener {
            this.showDialog(getString(R.string.faq_dont_see_status))
        }

        findViewById<CardView>(R.id.card4).setOnClickListener {
            this.showDialog(getString(R.string.faq_whatsapp_indicator))
        }

        findViewById<CardView>(R.id.card5).setOnClickListener {
            this.showDialog(getString(R.string.faq_save_stickers))
        }

        // Card ids do not follow the order of the topics: card3 opens the clear-cache answer and
        // is wired after card5.
        findViewById<CardView>(R.id.card3).setOnClickListener {
            this.showDialog(getString(R.string.faq_clear_cache))
        }

        findViewById<CardView>(R.id.card6).setOnClickListener {
            this.showDialog(getString(R.string.faq_dark_mode))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressedCompat()
        }
        // Returns true for every item, so any menu item counts as handled, not only home.
        return true
    }

}
