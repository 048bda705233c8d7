/*
 * Shared helpers for the app. Static methods read the default SharedPreferences to pick theme
 * colors, and test file extensions. Instance methods use a Context that the constructor stores in
 * a static field: they save a status file into the chosen folder and have the media scanner index
 * it, load banner ads, and check services, permissions and installed packages. They also show a
 * what's-new dialog after an update and restart at Splash. Every instance method depends on the
 * most recent constructor call, because that call replaces the Context for all instances.
 */
package com.brarelix.saveit.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.brarelix.saveit.R;
import com.brarelix.saveit.act.stock.Splash;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class HelperMethods {

    /**
     * This private prefs file holds only the last seen version code, kept apart from the default
     * preferences.
     */
    private static final String PRIVATE_PREF = "myapp";
    private static final String VERSION_KEY = "version_number";

    /**
     * The field is static, so constructing any HelperMethods overwrites the Context that every
     * existing instance uses.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context classContext;

    public HelperMethods(Context context) {
        classContext = context;
    }

    public static int getAccentColor(Context context) {
        // Starts from the colorAccent resource, which stays for theme "0", the default, and for
        // any value outside "1".."6". For example, theme "3" gives #9575CD. The checks compare
        // distinct strings, so at most one of them matches.
        int mColor = ContextCompat.getColor(context, R.color.colorAccent);
        String mPrefTheme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "0");

        if (mPrefTheme.equals("1")) mColor = Color.parseColor("#E57373");
        if (mPrefTheme.equals("2")) mColor = Color.parseColor("#F06292");
        if (mPrefTheme.equals("3")) mColor = Color.parseColor("#9575CD");
        if (mPrefTheme.equals("4")) mColor = Color.parseColor("#1E88E5");
        if (mPrefTheme.equals("5")) mColor = Color.parseColor("#A1887F");
        if (mPrefTheme.equals("6")) mColor = Color.parseColor("#90A4AE");

        return mColor;
    }

    public static int getPrimaryColor(Context context) {
        // Uses the same theme mapping as getAccentColor, with primary shades. For example, theme
        // "4" gives #1565C0 and an unknown value keeps colorPrimary.
        int mColor = ContextCompat.getColor(context, R.color.colorPrimary);
        String mPrefTheme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "0");

        if (mPrefTheme.equals("1")) mColor = Color.parseColor("#F44336");
        if (mPrefTheme.equals("2")) mColor = Color.parseColor("#E91E63");
        if (mPrefTheme.equals("3")) mColor = Color.parseColor("#673AB7");
        if (mPrefTheme.equals("4")) mColor = Color.parseColor("#1565C0");
        if (mPrefTheme.equals("5")) mColor = Color.parseColor("#795548");
        if (mPrefTheme.equals("6")) mColor = Color.parseColor("#607D8B");

        return mColor;
    }

    public static boolean isThemeDark(Context context) {
        // Reads the "dark" preference and is false when it was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark", false);
    }

    public static boolean isImage(File file) {
        // The suffix match is case-sensitive, so "a.JPG" is not an image. Names with no listed
        // extension count as neither image nor video.
        return file.getName().endsWith(".jpg") ||
                file.getName().endsWith(".jpeg") ||
                file.getName().endsWith(".gif") ||
                file.getName().endsWith(".png");
    }

    public static boolean isVideo(File file) {
        // The match is case-sensitive here too, so "clip.MP4" returns false.
        return file.getName().endsWith(".mp4") ||
                file.getName().endsWith(".avi") ||
                file.getName().endsWith(".mkv") ||
                file.getName().endsWith(".3gp");
    }


    public void transfer(File tempFile) throws IOException {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(classContext);
        // The stored folder must end with a separator, because the file name is appended without
        // one. The default is the external storage root plus "/StorySaver/".
        String storage = shp.getString("storage", Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/StorySaver/");

        File destFile = new File(storage + tempFile.getName());
        // Commons IO overwrites an existing file of the same name and creates missing parent
        // folders. Passing false gives the copy the current time rather than the source's
        // modification time. An IOException propagates and skips the scan below.
        copyFile(tempFile, destFile);

        // Both branches make the new copy known to the media store so it appears in galleries.
        // KitKat and later use MediaScannerConnection, and older releases use the scan broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(classContext, new String[]{storage + tempFile.getName()}, null, null);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(storage + tempFile.getName())));
            classContext.sendBroadcast(intent);
        }
    }

    private void copyFile(File sourceFile, File destinationFile) throws IOException {
        FileUtils.copyFile(sourceFile, destinationFile, false);
    }

    public void loadBannerAd(AdView mAdView) {
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load the ads
        mAdView.loadAd(adRequest);
        // A failed load hides the view with GONE so it takes no layout space. It becomes visible
        // only once an ad arrives.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This initializes MobileAds before the first request. Use it when ads may not be set up yet;
     * loadBannerAd skips that step.
     */
    public void initAdsAndLoadBannerAd(AdView mAdView, Snackbar snackbar) {
        MobileAds.initialize(classContext, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load the ads
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
                // The snackbar may be null. It is dismissed only if it is on screen when an ad
                // loads.
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    public void removeAdView(ViewGroup viewGroup, AdView mAdView) {
        viewGroup.removeView(mAdView);
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) classContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching uses the fully qualified class name of each service reported by
        // ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void CheckIfNewVersion(Context context) {
        int newVersion = 0;
        SharedPreferences shp = context.getSharedPreferences(PRIVATE_PREF, Context.MODE_PRIVATE);
        // With no stored value this is 0, so the first run shows the dialog whenever the installed
        // version code is above 0.
        int previousVersion = shp.getInt(VERSION_KEY, 0);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(classContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is narrowed to int, which drops its upper 32 bits.
                newVersion = (int) packageInfo.getLongVersionCode();
            } else {
                newVersion = packageInfo.versionCode;
            }
        } catch (Exception ex) {
            // If the lookup fails, newVersion stays 0, so no dialog is shown and nothing is
            // stored.
            ex.printStackTrace();
        }
        // For example, stored 5 and installed 6 shows the dialog and stores 6. A later launch with
        // 6 shows nothing.
        if (newVersion > previousVersion) {
            showWhatsNewDialog(context);
            SharedPreferences.Editor editor = shp.edit();
            editor.putInt(VERSION_KEY, newVersion);
            editor.apply();
        }
    }

    private void showWhatsNewDialog(Context context) {
        @SuppressLint("InflateParams") View contentView = View.inflate(context, R.layout.dialog_whatsnew, null);
        // The dialog cannot be cancelled, so it closes only through its button.
        new AlertDialog.Builder(context)
                .setTitle("Whats New")
                .setCancelable(false)
                .setView(contentView)
                .setPositiveButton("Great!", (dialog, which) -> {
                    dialog.dismiss();
                }).create().show();
    }

    public boolean arePermsGranted() {
        // Returns true only when both read and write storage permissions are granted.
        return ContextCompat.checkSelfPermission(classContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(classContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void navigateToSplash() {
        Intent intent = new Intent(classContext, Splash.class);
        // NEW_TASK and CLEAR_TOP start Splash as a fresh top of the stack. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        classContext.startActivity(intent);
        ((AppCompatActivity) classContext).finish();
    }

    public boolean isGBInstalled() {
        boolean isInstalled;
        PackageManager pm = classContext.getPackageManager();
        try {
            // Presence is tested by lookup. NameNotFoundException means the package is absent.
            pm.getPackageInfo("com.gbwhatsapp", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public boolean isBusinessInstalled() {
        boolean isInstalled;
        PackageManager pm = classContext.getPackageManager();
        try {
            // Uses the same lookup as isGBInstalled, for the Business package.
            pm.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * The entry of the folder modified last (file or folder), or null for a missing or
     * empty folder.
     */
    public static File getLatestFileFromDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the path is missing, is not a folder, or cannot be read.
        if (files == null || files.length == 0) return null;
        File latest = files[0];
        // The comparison is strict, so on equal times the earlier entry in listing order wins. For
        // example, times 5, 9, 9 return the second entry.
        for (File file : files) if (file.lastModified() > latest.lastModified()) latest = file;
        return latest;
    }
}
