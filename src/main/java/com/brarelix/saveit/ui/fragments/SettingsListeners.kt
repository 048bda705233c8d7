package com.brarelix.saveit.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.showThemed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import java.io.File

private fun SettingsFragment.snackbar(message: String) = Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT).show()

/** The chosen folder (a tree of the folder picker) becomes the "storage" setting, as a path ending in "/". */
class DirectoryResultCallback(private val fragment: SettingsFragment) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val tree = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || tree == null) return
        // Document id "primary:Some/Folder" is Some/Folder on the shared storage; other volumes sit under /storage.
        val (volume, folder) = DocumentsContract.getTreeDocumentId(tree).split(':', limit = 2)
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        val savePath = File(root, folder).path.removeSuffix("/") + "/"
        val storage = fragment.storagePreference!!
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().putString(storage.key, savePath).apply()
        storage.summary = savePath
        fragment.snackbar("Directory Saved")
    }
}

class StorageClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.directoryPicker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        return true
    }
}

class MailClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.startActivity(Intent.createChooser(fragment.helperLazy.value.feedbackMail(), "Select a Mail client"))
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

class ClearCacheClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.helperLazy.value.clearCache()
            fragment.snackbar("Cache Cleared...")
        }
        return true
    }
}

/**
 * Runs after the checkbox toggled: notifications on start the new-status service and turn
 * auto-save off and grey it out; off stop the service and offer auto-save again.
 */
class NotifyClickListener(
    private val notify: CheckBoxPreference,
    private val fragment: SettingsFragment,
    private val autoSave: CheckBoxPreference
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val helper = fragment.helperLazy.value
        if (notify.isChecked) helper.startNotificationService() else helper.stopNotificationService()
        autoSave.isEnabled = !notify.isChecked
        autoSave.isChecked = false
        autoSave.summary = if (autoSave.isEnabled) "Automatically Save New Statuses when available" else "Disable 'Notifications' first"
        return false
    }
}

/**
 * Runs before the new value is stored, so isChecked is still the old state: turning auto-save on
 * greys notifications out and starts the service (which saves new statuses); off stops it.
 */
class AutoSaveChangeListener(
    private val notify: CheckBoxPreference,
    private val autoSave: CheckBoxPreference,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        notify.isEnabled = autoSave.isChecked
        notify.summary = if (notify.isEnabled) "Get notified whenever New Status(es) is/are available." else "Disable 'Auto Save' first"
        val helper = fragment.helperLazy.value
        if (!autoSave.isChecked) helper.startNotificationService() else helper.stopNotificationService()
        return true
    }
}
