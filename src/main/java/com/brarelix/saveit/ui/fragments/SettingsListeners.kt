/*
 * Preference listeners for the settings screen, each holding its SettingsFragment. The storage
 * click opens the folder picker, and the result callback turns the picked tree into a save path
 * stored in the default preferences. The changelog click shows a themed dialog. Two factory
 * functions and two aliases name the shared listener variants.
 */
package com.brarelix.saveit.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.showThemed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import unnamed.PreferenceChangeListener
import unnamed.PreferenceClickListener
import java.io.File

private fun SettingsFragment.snackbar(message: String) = Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT).show()

/** The chosen folder (a tree of the folder picker) becomes the "storage" setting, as a path ending in "/". */
class DirectoryResultCallback(private val fragment: SettingsFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val tree = result.data?.data
        // A cancelled pick, or a result without a URI, leaves the setting unchanged.
        if (result.resultCode != Activity.RESULT_OK || tree == null) return
        // Document id "primary:Some/Folder" is Some/Folder on the shared storage; other volumes sit under /storage.
        val (volume, folder) = DocumentsContract.getTreeDocumentId(tree).split(':', limit = 2)
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        // For "primary:Download/Saved" this gives the storage root plus "/Download/Saved/";
        // dropping any trailing slash and then adding one leaves exactly one.
        val savePath = File(root, folder).path.removeSuffix("/") + "/"
        val storage = fragment.storagePreference!!
        // The path is stored in the default preferences under the preference's own key, and the
        // summary shows it at once.
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().putString(storage.key, savePath).apply()
        storage.summary = savePath
        fragment.snackbar("Directory Saved")
    }
}

class StorageClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // The picked tree goes to whichever callback directoryPicker was registered with;
        // returning true marks the click as handled.
        fragment.directoryPicker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        return true
    }
}

class ChangelogClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("What's New")
            .setMessage(R.string.changelog)
            .setPositiveButton("Great", null)
            .showThemed()
        return true
    }
}

/** The feedback mail and the cache clearing are the newest settings' listeners (variants 0 and 1). */
fun MailClickListener(fragment: Fragment) = PreferenceClickListener(fragment, 0)

/**
 * This is the same listener class as MailClickListener, told apart only by its variant number.
 */
fun ClearCacheClickListener(fragment: Fragment) = PreferenceClickListener(fragment, 1)

/**
 * Notifications and auto-save exclude each other and start or stop the new-status service, as in
 * the newest settings: notify's click listener (notify, fragment, autoSave) and auto-save's change
 * listener (notify, autoSave, fragment).
 */
typealias NotifyClickListener = PreferenceChangeListener

/**
 * Both aliases name the same listener type; only the order of the constructor arguments tells
 * which preference it serves.
 */
typealias AutoSaveChangeListener = PreferenceChangeListener
