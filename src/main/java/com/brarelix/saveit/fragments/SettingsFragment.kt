/*
 * Builds a settings screen from a legacy XML resource and wires each preference to an action:
 * opening a help screen, showing a what's-new dialog, restarting into a theme screen, starting or
 * stopping a foreground notification service, clearing caches and choosing a save directory. The
 * notification and auto-save checkboxes are kept mutually exclusive by toggling each other's
 * enabled state and summary. The directory picker is launched with request code 101 and handled in
 * onActivityResult, which stores the chosen path in default shared preferences under the storage
 * preference's key.
 */
package com.brarelix.saveit.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.FaqActivity
import com.brarelix.saveit.activities.main.SettingsActivity
import com.brarelix.saveit.activities.main.ThemeActivity
import com.brarelix.saveit.services.NotificationService
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.filepicker.AbstractDirectoryPickerActivity
import com.brarelix.saveit.utils.filepicker.DirectoryPickerActivity
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.nononsenseapps.filepicker.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressWarnings("deprecation")
class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept as a field because onActivityResult needs its key and updates its summary after the
     * picker returns.
     */
    private lateinit var storage: Preference

    /**
     * Left empty because the hierarchy is loaded in onCreate through addPreferencesFromResource.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings_legacy)

        // Each non-null assertion requires the key to exist in settings_legacy.
        val prefMail = findPreference<Preference>("mail")!!
        val prefAbout = findPreference<Preference>("about")!!
        val prefChangelog = findPreference<Preference>("changelog")!!
        val prefClearCache = findPreference<Preference>("clear_cache")!!
        storage = findPreference("storage")!!

        val prefDark = findPreference<CheckBoxPreference>("dark")!!
        val prefNotify = findPreference<CheckBoxPreference>("notify")!!
        val prefAutoSave = findPreference<CheckBoxPreference>("auto_save")!!

        try {
            val pInfo: PackageInfo =
                requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
            // If the package lookup fails, the summary from the XML stays as it is.
            prefAbout.summary = "Version: " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            //Do Nothing
        }

        prefMail.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val intent = Intent(activity, FaqActivity::class.java)
                startActivity(intent)
                // Called right after startActivity so the slide animation applies to that
                // transition.
                requireActivity().overridePendingTransition(
                    R.anim.slide_right_enter,
                    R.anim.slide_left_enter
                )

                false
            }

        prefChangelog.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val dialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle("What's New")
                    .setView(View.inflate(activity, R.layout.dialog_whats_new, null))
                    .setPositiveButton("Great", null)
                    .create()
                dialog.showTinted()
                true
            }

        //region CheckBox Preferences
        prefDark.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, _ ->
                requireActivity().finish()

                // The hosting activity is finished before the theme screen starts.
                val intent = Intent(activity, ThemeActivity::class.java)
                startActivity(intent)
                requireActivity().overridePendingTransition(
                    R.anim.slide_right_enter,
                    R.anim.slide_left_enter
                )

                true
            }

        // A click listener runs after the checkbox has toggled itself, so isChecked here is
        // already the new value.
        prefNotify.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                if (prefNotify.isChecked) {
                    // No Running Service found; Start Service
                    if (!HelperMethods(
                            requireActivity()
                        ).isMyServiceRunning()
                    ) {
                        // The running-service check prevents starting a second instance when one
                        // is already active.
                        ContextCompat.startForegroundService(
                            requireActivity(),
                            Intent(activity, NotificationService::class.java)
                        )
                    }

                    prefNotify.isChecked = true

                    // Notifications on means auto-save is disabled and cleared, so the two never
                    // run together.
                    prefAutoSave.isEnabled = !prefNotify.isChecked
                    prefAutoSave.isChecked = false
                    if (prefAutoSave.isEnabled) prefAutoSave.summary =
                        "Automatically Save New Statuses when available"
                    if (!prefAutoSave.isEnabled) prefAutoSave.summary =
                        "Disable 'Notifications' first"
                } else {
                    // Service found running --> Kill IT
                    if (HelperMethods(
                            requireActivity()
                        ).isMyServiceRunning()
                    ) {
                        requireActivity().stopService(
                            Intent(
                                activity,
                                NotificationService::class.java
                            )
                        )
                    }

                    prefNotify.isChecked = false

                    prefAutoSave.isEnabled = !prefNotify.isChecked
                    prefAutoSave.isChecked = false
                    if (prefAutoSave.isEnabled) prefAutoSave.summary =
                        "Automatically Save New Statuses when available"
                    else prefAutoSave.summary = "Disable 'Notifications' first"
                }
                // Returning false leaves the click not marked as handled after the listener has
                // done its work.
                false
            }

        // A change listener runs before the new value is applied, so isChecked is still the old
        // state; turning auto-save on reads false, which disables notifications and starts the
        // service.
        prefAutoSave.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            prefNotify.isEnabled = prefAutoSave.isChecked
            if (!prefNotify.isEnabled) prefNotify.summary =
                "Disable 'Auto Save' first" else prefNotify.summary =
                "Get notified whenever New Status(es) is/are available."
            // Old state unchecked means auto-save is being switched on, so the service is started;
            // otherwise it is being switched off and the service is stopped.
            if (!prefAutoSave.isChecked) {
                ContextCompat.startForegroundService(
                    requireActivity(),
                    Intent(activity, NotificationService::class.java)
                )
            } else {
                requireActivity().stopService(
                    Intent(activity, NotificationService::class.java)
                )
            }
            true
        }
        //endregion
        
        prefClearCache.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // The coroutine is bound to the view lifecycle, so it is cancelled if the view is
                // destroyed before clearing finishes.
                viewLifecycleOwner.lifecycleScope.launch {
                    trimAppCache(requireActivity())
                }
                true
            }

        //region Storage
        storage.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Multiple selection is off, so only one directory comes back in the result.
            val intent = Intent(activity, DirectoryPickerActivity::class.java)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                .putExtra("nononsense.intent.ALLOW_CREATE_DIR", true)
                .putExtra("nononsense.intent.MODE", AbstractDirectoryPickerActivity.MODE_DIR)

            // The request code 101 must match the check in onActivityResult.
            startActivityForResult(intent, 101)
            true
        }

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // Shows the saved directory, or the StorySaver folder under external storage when nothing
        // has been saved yet.
        val path: String? = sharedPref.getString(
            storage.key,
            Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/"
        )
        storage.summary = path

        //endregion

        if (prefNotify.isChecked) prefAutoSave.isEnabled = false
        // Applies the exclusivity rule when the screen opens, so a stored state with both checked
        // shows auto-save unchecked and disabled.
        if (prefNotify.isChecked && !prefAutoSave.isEnabled && prefAutoSave.isChecked) prefAutoSave.isChecked =
            false
        if (!prefAutoSave.isEnabled) prefAutoSave.summary = "Disable 'Notifications' first"
    }

    /**
     * Clears Glide's memory cache, then on the IO dispatcher deletes the app cache entries and
     * Glide's disk cache, and finally shows a snackbar back on the caller's context.
     */
    private suspend fun trimAppCache(context: Context) {
        // Glide's memory cache has to be cleared on the main thread, so this runs before switching
        // dispatchers.
        Glide.get(context).clearMemory()
        withContext(Dispatchers.IO) {
            if (context.cacheDir != null) {
                // Only top-level entries are deleted; File.delete removes a directory only when it
                // is empty.
                val children = context.cacheDir.listFiles()!!
                if (children.isNotEmpty()) {
                    children.forEach { child ->
                        child.delete()
                    }
                } else context.cacheDir.delete()
            } else context.cacheDir.delete()
            // Glide's disk cache has to be cleared off the main thread, so this stays inside the
            // IO block.
            Glide.get(context).clearDiskCache()
        }
        (activity as SettingsActivity).makeSnackbar("Cache Cleared...")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Only the first path is used, since the picker was opened with single selection.
            val paths = Utils.getSelectedFilesFromResult(data!!)
            val file = Utils.getFileForUri(paths[0])

            // A trailing slash is added so later path joins work, so /storage/emulated/0/Pics
            // becomes /storage/emulated/0/Pics/.
            var savePath = file.path
            if (!savePath.endsWith("/")) {
                savePath += "/"
            }

            val sharedPref: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val myEditor = sharedPref.edit()
            // The path is saved under the storage preference's key, the same key onCreate reads
            // for the summary.
            myEditor.putString(storage.key, savePath).apply()

            // The summary is read back from preferences so it shows what was stored, with the same
            // default as onCreate.
            storage.summary =
                PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString(
                    storage.key,
                    Environment.getExternalStorageDirectory().absolutePath + "/StorySaver/"
                )
            (activity as SettingsActivity).makeSnackbar("Directory Saved")
        }
    }
}
