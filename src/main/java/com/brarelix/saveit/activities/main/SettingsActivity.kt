/*
 * Puts SettingsFragment into the content area and gives it makeSnackbar for short messages. In the
 * dark theme those are tinted with the app's accent colour.
 */
package com.brarelix.saveit.activities.main

import android.os.Bundle
import com.brarelix.saveit.fragments.SettingsFragment
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.google.android.material.snackbar.Snackbar

/** Hosts SettingsFragment, which reports what it did through makeSnackbar. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    fun makeSnackbar(message: String) {
        val bar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
        // In the light theme the Snackbar keeps its default colours.
        if (isThemeDark()) {
            bar.setTextColor(getTabIconColor())
            bar.setBackgroundTint(getAccentColor())
        }
        bar.show()
    }
}
