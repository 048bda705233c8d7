/*
 * Builds the settings screen from R.xml.settings in onCreate. It wires entries to
 * PreferenceClickListener instances, told apart by an int code, and to PreferenceChangeListener
 * for the two checkboxes. The GDPR category is visible only when GdprConfig.gdprEnabled is set.
 * The notify and auto_save checkboxes are linked: a checked notify disables and unchecks
 * auto-save. On Android 11 or later both are unchecked and disabled whatever their saved state.
 */
package com.brarelix.saveit.ui.fragments.settings;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.brarelix.saveit.R;

import java.util.List;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import unnamed.BuildInfo;
import unnamed.GdprConfig;
import unnamed.PreferenceChangeListener;
import unnamed.PreferenceClickListener;

@SuppressWarnings("SpellCheckingInspection")
public final class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        /*Init*/
        boolean isConsentAvailable = GdprConfig.gdprEnabled;
        /*IF GDPR Enabled*/
        PreferenceCategory gdprCategory = findPreference("gdprPreferenceCategory");
        // Throws NullPointerException if the XML lacks this category, unlike the two consent
        // entries below, which are simply skipped when absent.
        Objects.requireNonNull(gdprCategory).setVisible(isConsentAvailable);

        Preference resetGdpr = findPreference("reset_consent");
        if (resetGdpr != null)
            resetGdpr.setOnPreferenceClickListener(new PreferenceClickListener(this, 2));

        Preference manageGdpr = findPreference("manage_consent");
        if (manageGdpr != null)
            manageGdpr.setOnPreferenceClickListener(new PreferenceClickListener(this, 3));

        // These five keys are required; a missing one fails here at once rather than later when a
        // listener is attached.
        Preference mail = Objects.requireNonNull(findPreference("mail"));
        Preference about = Objects.requireNonNull(findPreference("about"));
        Preference clearCache = Objects.requireNonNull(findPreference("clear_cache"));
        CheckBoxPreference notify = Objects.requireNonNull(findPreference("notify"));
        CheckBoxPreference autoSave = Objects.requireNonNull(findPreference("auto_save"));

        about.setSummary(String.format("Version: %s", BuildInfo.versionName.getValue()));
        // Release builds append the build suffix, e.g. version 2.0 with suffix x gives 'Version:
        // 2.0 (x)'; debug builds keep just the version.
        if (!BuildInfo.isDebug())
            about.setSummary(String.format(about.getSummary() + " (%s)", BuildInfo.buildSuffix.getValue()));

        mail.setOnPreferenceClickListener(new PreferenceClickListener(this, 0));

        // notify gets a click listener while autoSave gets a change listener; the same listener
        // type is built from both checkboxes and the fragment, in a different argument order each
        // time.
        notify.setOnPreferenceClickListener(new PreferenceChangeListener(notify, this, autoSave));

        autoSave.setOnPreferenceChangeListener(new PreferenceChangeListener(notify, autoSave, this));

        clearCache.setOnPreferenceClickListener(new PreferenceClickListener(this, 1));

        // Must come before the check below, which unchecks auto-save only when it is already
        // disabled.
        if (notify.isChecked()) autoSave.setEnabled(false);

        //Uncheck 'Auto-save' when it is disabled while 'Notifications' is on
        if (notify.isChecked() && !autoSave.isEnabled() && autoSave.isChecked()) {
            autoSave.setChecked(false);
        }

        // The hint shows whenever auto-save is disabled at this point; on Android 11 and later it
        // is replaced by the text set below.
        if (!autoSave.isEnabled()) autoSave.setSummary("Disable 'Notifications' first");

        // Disable for Android 11 or above due to storage limitations
        if (BuildInfo.isAtLeastSdk(Build.VERSION_CODES.R)) {
            notify.setSummary(
                "This feature may not always work correctly due to Android 11 storage limitations."
            );
            // Each listed checkbox is disabled, unchecked and relabelled; setChecked(false) also
            // writes the stored value, so a saved true does not survive.
            List<CheckBoxPreference> preferenceList = ArraysKt.asList(new CheckBoxPreference[]{autoSave, notify, autoSave});
            for (CheckBoxPreference preference : preferenceList) {
                preference.setEnabled(false);
                preference.setChecked(false);
                preference.setSummary("Not available on Android 11+.");
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are added in onCreate
    }
}
