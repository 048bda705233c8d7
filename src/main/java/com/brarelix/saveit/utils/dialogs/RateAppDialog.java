/*
 * Decides on each start() call whether to ask the user to rate the app, using a launch counter, a
 * first-install time and a never-again flag in the "rateThreshold" preferences. Call
 * setLaunchCount and setDays before start(), because handleCounts reads mCount and mDays when it
 * runs. handleCounts advances the counter and calls checkAndShowDialog when all three allow it;
 * the Rate and Never buttons both set the flag, which ends all later prompts.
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

public class RateAppDialog {

    private final Context mActivity;
    private SharedPreferences sp;
    /**
     * Stored counter value on which the dialog fires; left at 0, every start() call is a showing
     * turn.
     */
    private int mCount = 0;
    private int mDays = 0;

    public RateAppDialog(Context context) {
        this.mActivity = context;
    }

    public void setLaunchCount(int count) {
        // To Initiate the Rate Dialog on X Launch
        mCount = count-1; //since counting starts from 0 to x-1
    }

    public void setDays(int days) {
        // To Initiate the Rate Dialog after X Days from Install Date
        mDays = days;
    }

    public void start() {
        handleCounts();
    }

    private void handleCounts() {
        sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
        int count = sp.getInt("count", 0);
        boolean neverRate = sp.getBoolean("neverRate",false);

        Date date = new Date();
        // With no saved date, the install time is stored once; if the package lookup fails, the
        // current time is stored instead.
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

        // Example: setLaunchCount(5) gives mCount 4, so the count climbs 0 to 4, then resets to 0
        // on the call that may show the dialog, once every fifth call.
        if(count == mCount) // Resume Counting after again hitting mCount
            sp.edit().putInt("count", 0).apply(); // Resume Counting for further Time
        else
            sp.edit().putInt("count", count+1).apply(); // Increment Count

        date = new Date(sp.getLong("date", 0));
        // Elapsed milliseconds since the stored date; example: setDays(3) needs at least 259200000
        // ms.
        long diff = new Date().getTime() - date.getTime();
        long days = TimeUnit.DAYS.toMillis(mDays);
        // Uses count as read before the update above, so the reset call is the showing one, and
        // only if the flag is still false.
        if(count == mCount && !neverRate && diff >= days)
            checkAndShowDialog();
    }


    private void checkAndShowDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so one of the three buttons must close it.
        dialogBuilder.setCancelable(false);

        View dialogView = View.inflate(mActivity, R.layout.rate_dialog, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton("Rate", (dialogInterface, i) -> {
            try {
                Toast.makeText(mActivity, "Thank You", Toast.LENGTH_SHORT).show();
                sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
                // The flag is saved before the store link is opened, so the user is not asked
                // again even when no store app handles the link.
                sp.edit().putBoolean("neverRate", true).apply();
                // The details link is built from this app's own package name, so it opens this
                // app's listing.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
                dialogInterface.dismiss();
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(mActivity, "Ehh!, Seems like PlayStore is Disabled or is not Found", Toast.LENGTH_SHORT).show();
            }
        });

        dialogBuilder.setNegativeButton("Later", (dialogInterface, i) -> dialogInterface.dismiss());
        // Never sets the same flag as Rate but opens nothing, while Later leaves the flag unset.
        dialogBuilder.setNeutralButton("Never", (dialogInterface, i) -> {
            sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
            sp.edit().putBoolean("neverRate", true).apply();
            dialogInterface.dismiss();
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
