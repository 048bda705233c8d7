/*
 * Decides on each start() call whether to show a dialog that opens a store search, using a launch
 * counter, a first-install time and a never-again flag in the "suggestionsThreshold" preferences.
 * Call setLaunchCount and setDays before start(), because handleCounts reads mCount and mDays when
 * it runs. handleCounts advances the counter and calls checkAndShowDialog only when the counter,
 * the day threshold and the flag all allow it.
 */
package com.brarelix.saveit.utils.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brarelix.saveit.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppSuggestionDialog {

    private final Context mActivity;
    private SharedPreferences sp;
    /**
     * Stored counter value on which the dialog fires; left at 0, every start() call is a showing
     * turn.
     */
    private int mCount = 0;
    private int mDays = 0;

    public AppSuggestionDialog(Context context) {
        this.mActivity = context;
    }

    public void setLaunchCount(int count) {
        // To Initiate the Suggestion Dialog on X Launch
        mCount = count-1; //since counting starts from 0 to x-1
    }

    public void setDays(int days) {
        // To Initiate the Suggestion Dialog after X Days from Install Date
        mDays = days;
    }

    public void start() {
        handleCounts();
    }

    private void handleCounts() {
        sp = mActivity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE);
        int count = sp.getInt("count", 0);
        boolean neverSuggest = sp.getBoolean("neverSuggest",false);

        Date date = new Date();
        // A stored date of 0 means none is saved yet, so the install time is looked up once and
        // kept; if the lookup fails, the current time is stored instead.
        if(sp.getLong("date",0) == 0) {
            PackageManager packageManager = mActivity.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), 0);
                date = new Date(packageInfo.firstInstallTime);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            sp.edit().putLong("date", date.getTime()).apply();
            Log.d("First install: ", "" + date.toString());
        }

        // Example: setLaunchCount(3) gives mCount 2, so the stored count goes 0→1, 1→2, then 2
        // resets to 0, and only that call may show the dialog, once every third call.
        if(count == mCount) // Resume Counting after again hitting mCount
            sp.edit().putInt("count", 0).apply(); // Resume Counting for further Time
        else
            sp.edit().putInt("count", count+1).apply(); // Increment Count

        // Reads the saved date back, so every call measures from the first stored time.
        date = new Date(sp.getLong("date", 0));
        long diff = new Date().getTime() - date.getTime();
        // Example: setDays(7) gives 604800000 ms; with mDays 0, any elapsed time passes.
        long days = TimeUnit.DAYS.toMillis(mDays);
        // Uses count as read before the update above, so the call that resets the counter is the
        // one that may show the dialog.
        if(count == mCount && !neverSuggest && diff >= days)
            checkAndShowDialog();
    }


    private void checkAndShowDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setCancelable(false);

        View dialogView = View.inflate(mActivity, R.layout.suggestion_dialog, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("Show Now", (dialogInterface, i) -> {
            try {
                Toast.makeText(mActivity, "Thank You", Toast.LENGTH_SHORT).show();
                sp = mActivity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE);
                // The flag is saved before the store link is opened, so it stays set even when the
                // catch below runs.
                sp.edit().putBoolean("neverSuggest", true).apply();
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Dev+Studio")));
                dialogInterface.dismiss();
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(mActivity, "Ehh!, Seems like PlayStore is Disabled or is not Found", Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
            }
        });

        // Later leaves the flag unset, so the dialog can return on a later turn that meets the
        // count and day rules.
        dialogBuilder.setNegativeButton("Later", (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
