/*
 * Runs the folder-grant flow once: the picker opens on first create, and its single result
 * callback persists the grant, records the URI, then moves on to the home screen or just closes.
 */
package com.brarelix.saveit.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.ui.activities.main.MainActivity
import unnamed.preferences

/**
 * From Android 11 on, the statuses are read through a folder the user grants: this screen asks
 * for it, keeps the grant and stores its URI under "persistedTreeUri"/"uri", then opens the home
 * screen. A cancelled pick leaves nothing stored and closes this screen.
 */
class StorageHandlerActivity : BaseActivity() {

    /**
     * The launcher is registered while the activity is being built, as the result API requires, so
     * a result delivered after recreation still reaches this callback.
     */
    private val treePicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            contentResolver.takePersistableUriPermission(uri, flags)
            preferences(this, "persistedTreeUri").edit().putString("uri", uri.toString()).apply()
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    override fun isStorageHandlerActivity() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance skips the launch, so recreating the screen does not open a second
        // picker.
        if (savedInstanceState == null) treePicker.launch(null)
    }
}
