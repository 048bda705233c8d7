/*
 * Handles the settings screen's clicks and checkbox changes. PreferenceClickListener runs one of
 * four actions chosen by its variant number. PreferenceChangeListener is installed on both
 * checkboxes, so each box reflects the other's state and either one switches the status watcher
 * service on or off.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.helpers.Feedback
import com.google.android.ump.UserMessagingPlatform

// The settings screen's flag and click handlers (ui/fragments/settings/SettingsFragment.java).

/** Whether the consent (GDPR) options apply. Nothing in the app sets it; the consent stand-in never requires consent. */
object GdprConfig {
    @JvmField
    var gdprEnabled = false
}

/** 0: feedback mail; 1: clear the cache; 2: reset the consent; 3: the consent's privacy options. */
class PreferenceClickListener(private val fragment: Fragment, private val variant: Int) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = fragment.requireContext()
        // Any variant outside 0 to 3 does nothing but still reports the click as handled.
        when (variant) {
            0 -> fragment.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@statusapp.example"))
                        .putExtra(Intent.EXTRA_SUBJECT, "Status Saver Feedback")
                        .putExtra(Intent.EXTRA_TEXT, Feedback.buildDeviceUserInformation(context)),
                    "Select a Mail client"
                )
            )
            1 -> {
                // Deletes every file and folder inside the cache directory but keeps the directory
                // itself. The snackbar shows only when the host activity is a BaseActivity.
                context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                (fragment.activity as? BaseActivity)?.makeSnackbar("Cache Cleared...")
            }
            // Clears the stored consent state, so the next consent check starts over.
            2 -> UserMessagingPlatform.getConsentInformation(context).reset()
            // The callback gets a FormError only when the form couldn't be shown; the error is
            // logged and nothing else happens.
            3 -> UserMessagingPlatform.showPrivacyOptionsForm(fragment.requireActivity()) { error ->
                if (error != null) Log.e("ConsentManager", error.message)
            }
        }
        return true
    }
}

/**
 * Keeps "notify" and "auto_save" mutually exclusive: turning one on disables and unchecks the other.
 * Either one on needs the status watcher service, which is started or stopped here.
 */
class PreferenceChangeListener(
    private val notify: CheckBoxPreference,
    private val autoSave: CheckBoxPreference,
    private val fragment: Fragment
) : Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /** notify's click listener (the box has already toggled when it runs). */
    constructor(notify: CheckBoxPreference, fragment: Fragment, autoSave: CheckBoxPreference) : this(notify, autoSave, fragment)

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Auto save is always unchecked here, whichever way notify went, and is then enabled only
        // when notify is off.
        autoSave.isChecked = false
        autoSave.isEnabled = !notify.isChecked
        autoSave.summary = if (notify.isChecked) "Disable 'Notifications' first" else "Automatically Save New Statuses when available"
        watchStatuses(notify.isChecked)
        return true
    }

    /** auto_save's change listener: runs before the new value is stored. */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Only a Boolean true counts as on; null or any other value reads as off.
        val on = newValue == true
        notify.isEnabled = !on
        notify.summary = if (on) "Disable 'Auto Save' first" else "Get notified whenever New Status(es) is/are available."
        // Returning true lets the new value be stored after the service has been started or
        // stopped.
        watchStatuses(on)
        return true
    }

    private fun watchStatuses(start: Boolean) {
        val context = fragment.requireContext()
        // The service is named by a string, so this name must match the service class the app
        // declares.
        val service = Intent().setClassName(context, "com.brarelix.saveit.rs.services.NotificationService")
        // ContextCompat calls startForegroundService on API 26+, where the service must call
        // startForeground soon after it starts. stopService on a service that isn't running does
        // nothing.
        if (start) ContextCompat.startForegroundService(context, service) else context.stopService(service)
    }
}
