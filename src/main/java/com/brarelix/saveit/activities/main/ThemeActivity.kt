/*
 * Starts MainActivity and finishes at once, never showing a screen of its own.
 */
package com.brarelix.saveit.activities.main

import android.content.Intent
import android.os.Bundle

/**
 * Opened after the "dark" setting changed (the settings screen has closed itself): brings the main
 * screen back, above nothing older, in the newly saved theme.
 */
class ThemeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CLEAR_TOP finishes the activities above an existing MainActivity, so the main screen
        // comes back on top, built anew.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }
}
