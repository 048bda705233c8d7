/*
 * Sets up the settings screen's toolbar and container, adds the settings fragment on first create,
 * and overrides makeSnackbar so messages are anchored to that container.
 */
package com.brarelix.saveit.ui.activities.main

import android.os.Bundle
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.fragments.settings.SettingsFragment
import com.google.android.material.snackbar.Snackbar
import unnamed.styleSnackbar

/**
 * Hosts the settings (ui/fragments/settings/SettingsFragment), which no screen of the main code
 * hosts; it shows the snackbars the settings ask for (makeSnackbar). Started by explicit intent.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbarStub))
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.settingsContainer, SettingsFragment()).commit()
    }

    override fun makeSnackbar(message: String) {
        Snackbar.make(findViewById(R.id.settingsContainer), message, Snackbar.LENGTH_SHORT).also { styleSnackbar(it) }.show()
    }
}
