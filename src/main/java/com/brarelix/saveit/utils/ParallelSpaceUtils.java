/*
 * Shows a check dialog, then after a delay tests whether either Ps package is installed and its
 * status folder exists under external storage. If either pair is present, it shows a
 * non-cancelable purchase dialog whose Purchase button hands that dialog to the registered
 * CallBack. Otherwise it shows a not-found dialog. The callback is read at click time, so
 * setCallback can be called any time before Purchase is pressed.
 */
package com.brarelix.saveit.utils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarelix.saveit.R;

import java.io.File;

public class ParallelSpaceUtils {

    /**
     * Used to build dialogs, to look up packages and to check whether the screen is still alive.
     */
    private final AppCompatActivity mActivity;
    /**
     * May be null, in which case Purchase does nothing of its own.
     */
    private CallBack mCallBack;

    public interface CallBack {
        /**
         * The purchase dialog is passed in so the implementer can close it.
         */
        void onPurchaseClick(DialogInterface dialog);
    }

    public ParallelSpaceUtils(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    public void checkPsEnvironment() {
        start();
    }

    @SuppressLint("InflateParams")
    private void start() {
        // The check dialog is cancelable by default. The user may close it before the delay ends,
        // which is why it is dismissed only if still showing.
        AlertDialog.Builder checkDialog = new AlertDialog.Builder(mActivity);
        checkDialog.setView(View.inflate(mActivity, R.layout.ps_check, null));
        final AlertDialog dialog = checkDialog.create();
        dialog.show();

        // The check dialog stays up for 2.5 s before the folders are inspected. Handler() binds to
        // the calling thread's looper, so call this from the main thread. A screen that was closed
        // or recreated meanwhile takes no dialog.
        new Handler().postDelayed(() -> {
            if (mActivity.isFinishing() || mActivity.isDestroyed()) return;

            if (dialog.isShowing()) dialog.dismiss();
            File psFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.Ps_Path);
            File psLiteFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.Ps_Lite_Path);

            // Each condition requires both the package and its folder. For example, Ps Lite
            // installed with its folder present, but Ps absent, still leads to the purchase
            // dialog.
            if ((isPsInstalled() && psFolder.exists() && psFolder.isDirectory()) ||
                    (isPsLiteInstalled() && psLiteFolder.exists() && psLiteFolder.isDirectory())) {

                // PS or PS Lite exists
                // Show Purchase Dialog
                AlertDialog.Builder psExistsDialog = new AlertDialog.Builder(mActivity);
                // The user must choose Purchase or Cancel; back or an outside tap does not close
                // it.
                psExistsDialog.setCancelable(false);
                psExistsDialog.setView(View.inflate(mActivity, R.layout.buy_ps, null));
                psExistsDialog.setPositiveButton("Purchase", (purchaseDialog, which) -> {
                    if (mCallBack != null) mCallBack.onPurchaseClick(purchaseDialog);
                });
                psExistsDialog.setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss());
                psExistsDialog.create().show();

            } else {

                AlertDialog.Builder notFoundDialog = new AlertDialog.Builder(mActivity);
                notFoundDialog.setView(View.inflate(mActivity, R.layout.ps_not_found, null));
                // A null listener still lets the button close the dialog.
                notFoundDialog.setNegativeButton("Cancel", null);
                notFoundDialog.create().show();

            }
        }, 2500);
    }

    /**
     * Replaces any earlier callback. Passing null removes it.
     */
    public void setCallback(CallBack callback) {
        mCallBack = callback;
    }

    private boolean isPsInstalled() {
        boolean isInstalled;
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Presence is tested by lookup, and NameNotFoundException means not installed.
            pm.getPackageInfo("com.lbe.parallel.intl", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private boolean isPsLiteInstalled() {
        boolean isInstalled;
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Uses the same lookup as isPsInstalled, for the Lite package.
            pm.getPackageInfo("com.parallel.space.lite", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

}
