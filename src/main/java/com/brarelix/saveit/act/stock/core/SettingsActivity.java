/*
 * Shows the app's settings screen, with a toolbar whose up button closes it, and hosts a
 * preference fragment built from an XML resource. The fragment wires each preference to an action:
 * opening the FAQ screen, showing a what's-new dialog, clearing caches, and starting or stopping
 * NotificationService. The "notify" and "auto_save" checkboxes are linked so that auto save is
 * unchecked and disabled while notifications are on. Cache clearing runs as an AsyncTask that
 * empties Glide's memory cache on the UI thread, then deletes the cache directory's contents and
 * Glide's disk cache in the background.
 */
package com.brarelix.saveit.act.stock.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.bumptech.glide.Glide;
import com.brarelix.saveit.R;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.ui.activities.main.FAQActivity;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    /**
     * License key handed to the BillingProcessor created in the fragment's onCreate.
     */
    static final String myKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // After a configuration change the fragment manager restores the existing fragment, so a
        // new one is added only on first creation to avoid stacking two copies.
        if (getSupportFragmentManager().findFragmentById(R.id.content_wrapper) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_wrapper, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no other handler sees any menu selection; only the home
        // (up) item does anything.
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("", "SettingsActivity: onPause() Called");
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        BillingProcessor mBillingProcessor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built with a null handler, so no billing callbacks are received here.
            mBillingProcessor = new BillingProcessor(getActivity(), myKey, null);
            // Inflated here, after super.onCreate, instead of in onCreatePreferences, which is
            // left empty; every findPreference below depends on this call having run.
            addPreferencesFromResource(R.xml.settings_simplified);
            final Preference mailPreference = findPreference("mail");
            final Preference aboutPreference = findPreference("about");
            final Preference changelogPreference = findPreference("changelog");
            final Preference clearCachePreference = findPreference("clear_cache");
            final CheckBoxPreference notify = findPreference("notify");
            final CheckBoxPreference auto_save = findPreference("auto_save");
            try {
                // If the package lookup fails, the stack trace is printed and the summary keeps
                // whatever the XML declares.
                aboutPreference.setSummary("Version: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsFragment.this.getActivity(), FAQActivity.class);
                    SettingsFragment.this.startActivity(intent);
                    // Returning false lets the preference's default click handling run after the
                    // FAQ screen is started.
                    return false;
                }
            });

            changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                @SuppressLint("InflateParams")
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("What's New")
                            .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_whatsnew, null))
                            .setPositiveButton("Great", null)
                            .create()
                            .show();
                    return true;
                }
            });

            notify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The branch follows the box's current checked state: on starts the service if
                    // it is not already running, off stops it if it is running.
                    if (notify.isChecked()) {
                        if (!new HelperMethods(getActivity()).isMyServiceRunning(NotificationService.class))
                            ContextCompat.startForegroundService(getActivity(), new Intent(getActivity(), NotificationService.class));
                        notify.setChecked(true);
                        // Auto save is enabled exactly when notifications are off, and is
                        // unchecked in both branches. For example, turning notify on gives
                        // enabled=false and the summary "Disable 'Notifications' first"; turning
                        // it off gives enabled=true and the auto-save description.
                        auto_save.setEnabled(!notify.isChecked());
                        auto_save.setChecked(false);
                        if (auto_save.isEnabled())
                            auto_save.setSummary("Automatically Save New Statuses when available");
                        if (!auto_save.isEnabled())
                            auto_save.setSummary("Disable 'Notifications' first");
                    } else {
                        if (new HelperMethods(getActivity()).isMyServiceRunning(NotificationService.class))
                            getActivity().stopService(new Intent(getActivity(), NotificationService.class));
                        notify.setChecked(false);
                        auto_save.setEnabled(!notify.isChecked());
                        auto_save.setChecked(false);
                        if (auto_save.isEnabled())
                            auto_save.setSummary("Automatically Save New Statuses when available");
                        if (!auto_save.isEnabled())
                            auto_save.setSummary("Disable 'Notifications' first");
                    }
                    return false;
                }
            });

            auto_save.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Called before the new value is stored, so isChecked() still reports the old state
                    if (!auto_save.isChecked()) {
                        getActivity().startService(new Intent(getActivity(), NotificationService.class));
                    } else {
                        getActivity().stopService(new Intent(getActivity(), NotificationService.class));
                    }
                    return true;
                }
            });

            clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Passes the hosting activity as the Context that the task keeps for Glide,
                    // the cache directory and the toast.
                    trimAppCache(getActivity());
                    return true;
                }
            });

            // Applies the same rule on screen load: with notifications on and auto save disabled,
            // a stored checked value for auto save is cleared.
            if (notify.isChecked()) if (!auto_save.isEnabled()) if (auto_save.isChecked())
                auto_save.setChecked(false);
            if (!auto_save.isEnabled()) auto_save.setSummary("Disable 'Notifications' first");
            // Runs after the summary check above, so that check sees the enabled state as loaded
            // from the XML and saved values.
            if (notify.isChecked()) auto_save.setEnabled(false);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @SuppressLint("StaticFieldLeak")
        private void trimAppCache(final Context context) {
            // Anonymous task that holds the Context for its whole lifetime, which the lint
            // suppression above acknowledges.
            AsyncTask<Void, Void, Void> trimCacheTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Glide's clearMemory must run on the main thread, so it goes in onPreExecute
                    // instead of the background step.
                    Glide.get(context).clearMemory();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    deleteDir(context.getCacheDir());
                    // Glide's clearDiskCache must run off the main thread, so it sits in
                    // doInBackground.
                    Glide.get(context).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Toast.makeText(context, "Cache Cleared", Toast.LENGTH_SHORT).show();
                }
            };
            trimCacheTask.execute();
        }

        /**
         * Deletes the children of dir, emptying child directories first. A null or non-directory
         * dir does nothing. A child that still fails File.delete() ends the loop, leaving the
         * remaining children.
         */
        private boolean deleteDir(File dir) {
            if (dir != null && dir.isDirectory()) {
                // listFiles() returns null on an I/O error, so it is checked before the loop,
                // which calls it a second time.
                if (dir.listFiles() != null) {
                    for (File child : dir.listFiles()) {
                        // Recursion empties a child directory first, because File.delete() fails
                        // on a directory that still has contents.
                        deleteDir(child);
                        boolean success = child.delete();
                        Log.i("Cache File:", child.getAbsolutePath());
                        if (!success)
                            return false;
                    }
                }
            }
            return false;
        }
    }
}
