/*
 * Builds the settings screen from R.xml.settings and wires each preference to its own listener
 * object, passing this fragment to every one of them. onCreate also fills in summaries: the app
 * version on "about" and the saved storage folder on "storage". It keeps notifications and
 * auto-save apart by disabling and unchecking auto-save while notifications are on.
 */
package com.brarelix.saveit.ui.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.brarelix.saveit.R
import com.brarelix.saveit.utils.helpers.SettingsHelper

class SettingsFragment : PreferenceFragmentCompat() {

    var storagePreference: Preference? = null
    /**
     * The helper is built on first access, so it can only be read while the fragment is attached
     * to a context.
     */
    val helperLazy = lazy {
        SettingsHelper(requireContext())
    }

    /**
     * The launcher is registered while the fragment is constructed, ahead of onCreate, as the
     * Activity Result API requires; DirectoryResultCallback receives the picked result.
     */
    val directoryPicker: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        DirectoryResultCallback(this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)

        val mail: Preference? = findPreference("mail")
        val about: Preference? = findPreference("about")
        val changelog: Preference? = findPreference("changelog")
        val clearCache: Preference? = findPreference("clear_cache")
        storagePreference = findPreference("storage")

        // These non-null assertions throw at startup if the settings XML lacks the "notify" or
        // "auto_save" keys.
        val notifyPreference: CheckBoxPreference = findPreference("notify")!!
        val autoSavePreference: CheckBoxPreference = findPreference("auto_save")!!

        try {
            val packageManager = requireActivity().packageManager
            val packageInfo = packageManager.getPackageInfo(requireActivity().packageName, 0)
            val versionName = packageInfo.versionName
            about!!.summary = "Version: $versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            // The version summary is left unset
        }

        mail!!.onPreferenceClickListener = MailClickListener(this)
        changelog!!.onPreferenceClickListener = ChangelogClickListener(this)
        notifyPreference.onPreferenceClickListener =
            NotifyClickListener(notifyPreference, this, autoSavePreference)
        autoSavePreference.onPreferenceChangeListener =
            AutoSaveChangeListener(notifyPreference, autoSavePreference, this)
        clearCache!!.onPreferenceClickListener = ClearCacheClickListener(this)
        storagePreference!!.onPreferenceClickListener = StorageClickListener(this)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // This path is used only when nothing is saved under the storage key; on a first run, for
        // example, the summary shows the external storage root followed by /StorySaver/.
        val defaultStorageDir = Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/"
        val storageDir = sharedPref.getString(storagePreference!!.key, defaultStorageDir)
        storagePreference!!.summary = storageDir

        if (notifyPreference.isChecked) {
            autoSavePreference.isEnabled = false
        }
        // After the step above, this condition reduces to both options being checked. For example,
        // with notifications on and auto-save on, auto-save ends up disabled, unchecked and
        // showing the hint summary.
        if (notifyPreference.isChecked && (!autoSavePreference.isEnabled && autoSavePreference.isChecked))
            autoSavePreference.isChecked = false
        if (!autoSavePreference.isEnabled)
            autoSavePreference.summary = "Disable 'Notifications' first"
    }

    // Preferences are added in onCreate
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}
}
