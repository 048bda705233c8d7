/*
 * Hosts the settings screen. The activity sets up the toolbar and back navigation, while the
 * nested SettingsFragment loads the preference hierarchy and attaches the listeners. Those
 * listeners open the FAQ screen, show a changelog dialog, restart through ChangingThemeActivity
 * when the theme or dark mode changes, start or stop NotificationService, clear the image and file
 * caches, and let the user pick the save folder. The picked folder is written to the default
 * SharedPreferences under the storage preference's key and shown as its summary. The fragment
 * reports results through the activity's showSnackBar, so it must be hosted by SettingsActivity.
 */
package com.brarelix.saveit.act.stock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.brarelix.saveit.R;
import com.brarelix.saveit.utils.filepicker.DirectoryPickerActivity;
import com.brarelix.saveit.services.NotificationService;
import com.brarelix.saveit.ui.activities.main.FAQActivity;
import com.brarelix.saveit.utils.HelperMethods;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_x);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){ //Back Button pressed
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        // Every menu item counts as handled, but only the home arrow closes the screen with the
        // slide animation.
        return true;
    }

    //Generalized Snack Method
    private void showSnackBar(String msg){
        // Needs a view with id coordinator in settings_x.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), msg, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        sbView.setBackgroundColor(HelperMethods.getAccentColor(this));
        // Bold serif, centred text is applied through the snackbar's own text view, which is found
        // by its material id.
        textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        public SettingsFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The hierarchy is loaded here in onCreate, while onCreatePreferences below is left
            // empty. Every key looked up next must exist in settings_simplified, since listeners
            // are attached to the results without null checks.
            addPreferencesFromResource(R.xml.settings_simplified);

            Preference mail = findPreference("mail");
            Preference about = findPreference("about");
            Preference changelog = findPreference("changelog");
            Preference clearCache = findPreference("clear_cache");

            storage=findPreference("storage");

            CheckBoxPreference darkMode = findPreference("dark");
            CheckBoxPreference notify = findPreference("notify");
            CheckBoxPreference autoSave = findPreference("auto_save");
            ListPreference theme = findPreference("theme");

            //Set 'Version Name' here...
            try {
                // Reads this app's own package info. If the lookup throws NameNotFoundException,
                // the about summary stays as the XML sets it.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                about.setSummary("Version: "+version);
            } catch (PackageManager.NameNotFoundException e) {

            }


            //Mail Click
            mail.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(),FAQActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs after the FAQ screen is started.
                return false;
            });


            //Changelog onClick Listener
            changelog.setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(getActivity()).setTitle("What's New").
                        setView(View.inflate(getActivity(),R.layout.dialog_whatsnew,null))
                        .setPositiveButton("Great",null)
                        .create().show();
                return true;
            });

            //Dark Mode onSwitched Listener
            darkMode.setOnPreferenceChangeListener((preference, newValue) -> {
               // finish() only marks the activity to close, so the fragment can still start
               // ChangingThemeActivity. Returning true lets the new value be stored.
               getActivity().finish();
                startActivity(new Intent(getActivity(),ChangingThemeActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
                return true;
            });

            //Theme Click Listener
            theme.setOnPreferenceChangeListener((preference, newValue) -> {
                getActivity().finish();
                startActivity(new Intent(getActivity(),ChangingThemeActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
                return true;
            });

            //Notifications onSwitched Listener...
            notify.setOnPreferenceClickListener(preference -> {
                // A click listener runs after the checkbox has already toggled, so isChecked()
                // gives the new state. Turning it on starts the service if it is not running,
                // disables and unchecks auto-save, and sets its summary to "Disable
                // 'Notifications' first". Turning it off stops the service if it is running and
                // leaves auto-save enabled, unchecked and showing its normal summary.
                if(notify.isChecked()){//If ON
                    Intent i = new Intent(getActivity(), NotificationService.class); //Service Activation
                    if(!new HelperMethods(getActivity()).isMyServiceRunning(NotificationService.class)){
                        ContextCompat.startForegroundService(getActivity(), i);
                    }
                    notify.setChecked(true); //Checking the Switch
                    autoSave.setEnabled(!notify.isChecked());
                    // setChecked does not call the change listener, so unchecking auto-save here
                    // does not start or stop the service through that listener.
                    autoSave.setChecked(false);
                    if(autoSave.isEnabled()){ //If Auto Save is enabled after turning ON Notifications..
                        autoSave.setSummary("Automatically Save New Statuses when available");
                    }
                    if(!autoSave.isEnabled()){autoSave.setSummary("Disable 'Notifications' first");}
                }
                else{ //If OFF
                    Intent i = new Intent(getActivity(), NotificationService.class); //Service Deactivation
                    if(new HelperMethods(getActivity()).isMyServiceRunning(NotificationService.class)){
                        getActivity().stopService(i);
                    }
                    notify.setChecked(false);//Unchecking the Switch
                    autoSave.setEnabled(!notify.isChecked());
                    autoSave.setChecked(false);
                    if(autoSave.isEnabled()){ //If Auto Save is enabled after turning OFF Notifications..
                        autoSave.setSummary("Automatically Save New Statuses when available");
                    }
                    if(!autoSave.isEnabled()){autoSave.setSummary("Disable 'Notifications' first");}
                }
                // Returning false lets the default click handling go on after this listener.
                return false;
            });

            //AutoSave Click Listeners
            autoSave.setOnPreferenceChangeListener((preference, newValue) -> {
                // Change listeners run before the new value is stored, so isChecked() still gives
                // the old state. Unchecked means auto-save is being turned on and the service
                // starts; checked means it is being turned off and the service stops.
                if(!autoSave.isChecked()){
                    Intent i = new Intent(getActivity(), NotificationService.class);
                    ContextCompat.startForegroundService(getActivity(), i);
                }
                else{
                    Intent ii=new Intent(getActivity(),NotificationService.class);
                    getActivity().stopService(ii);
                }
                return true;
            });

            clearCache.setOnPreferenceClickListener(preference -> {
                trimAppCache(getActivity());
                return true;
            });

            storage.setOnPreferenceClickListener(preference -> {
                // Opens the directory picker for one folder, with creating new folders allowed.
                // Request code 101 is matched in onActivityResult, and because the fragment's own
                // startActivityForResult is used, the result comes back to this fragment.
                Intent intent = new Intent(getActivity(), DirectoryPickerActivity.class);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                intent.putExtra("nononsense.intent.MODE", DirectoryPickerActivity.MODE_DIR);
                startActivityForResult(intent, 101);
                // Zero resources turn off the transition animation for the picker.
                getActivity().overridePendingTransition(0,0);
                return true;
            });

            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With no saved choice, the summary shows the default StorySaver folder under external
            // storage, the same folder Splash creates.
            String s=sp.getString(storage.getKey(), Environment.getExternalStorageDirectory().getAbsolutePath()+"/StorySaver/");
            storage.setSummary(s);

            if(notify.isChecked()){
                // Runs before the disable below, so it unchecks auto-save only if auto-save was
                // already disabled when the hierarchy loaded.
                if(!autoSave.isEnabled() && autoSave.isChecked()){ //If Notifications Switch is ON || UI is greyed out but Auto Save is ON
                    autoSave.setChecked(false); //Then turn off Auto Save Switch
                }
            }

            // Auto Save stays disabled while Notifications are ON
            if(notify.isChecked()){
                autoSave.setEnabled(false);
            }

            if(!autoSave.isEnabled()){autoSave.setSummary("Disable 'Notifications' first");}

        }

        /**
         * Assigned in onCreate and read again in onActivityResult to store and show the picked
         * folder.
         */
        private Preference storage;

        private void trimAppCache(Context context) {
            // Glide's memory cache is cleared here on the main thread, while the disk cache is
            // cleared inside the background task, as Glide requires for each. The snackbar below
            // is shown at once, before the background deletion finishes.
            Glide.get(context).clearMemory();//Clears the Memory Cache
            //Clears the cache files and the Disk Cache on a Background Thread
            AsyncTask.execute(() -> {
                // Only top-level entries are deleted; File.delete removes files and empty folders,
                // so a non-empty subfolder stays. When the cache folder holds nothing, the folder
                // itself is deleted.
                if (context.getCacheDir().listFiles().length > 0) {
                    File[] files = context.getCacheDir().listFiles();
                    for (File file : files) {
                        file.delete();
                    }

                } else {
                    context.getCacheDir().delete();
                }
                Glide.get(context).clearDiskCache();
            });
            ((SettingsActivity) getActivity()).showSnackBar("Cache will be Cleared");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

            if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
                    // Only one folder can come back, since multiple selection was turned off, so
                    // the first entry is the choice.
                    Uri selectedDir=Utils.getSelectedFilesFromResult(data).get(0);
                    String path=Utils.getFileForUri(selectedDir).getPath();
                    // Makes the stored value end in a slash like the default path, so a pick such
                    // as "/x/Saved" is stored as "/x/Saved/".
                    if (!path.endsWith("/")) {//Add a slash at the end of path
                        path += "/";
                    }
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putString(storage.getKey(), path).apply();
                    // Reads back the value just written, so the default here is not used and the
                    // summary shows the new folder.
                    String s=sp.getString(storage.getKey(), Environment.getExternalStorageDirectory().getAbsolutePath()+"/StorySaver/");
                    storage.setSummary(s);
                    ((SettingsActivity) getActivity()).showSnackBar("Directory Saved");
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

    }

}
