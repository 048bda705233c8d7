/*
 * An AsyncTask in two halves. doInBackground fetches and parses on a worker thread, and
 * onPostExecute compares and stores on the main thread. Only a complete reply with both keys and a
 * higher version code writes anything, and that write overwrites whatever an earlier run stored.
 */
package com.brarelix.saveit.utils.update_helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Reads the updater JSON ({"version_code": n, "version_name": "x"}) from the update URL and, when
 * it names a version newer than the installed one, keeps it in the "isAppUpdated" preferences,
 * where UpdateHelper.isupdateAvailable finds it. A failed fetch or bad reply changes nothing.
 */
@SuppressLint("StaticFieldLeak")
public class ScanUrlTask extends AsyncTask<Void, Void, JSONObject> {

    static final String UPDATE_URL = "https://www.updates.example/app_updates/ss/updater.json";

    private final Context context;

    public ScanUrlTask(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(Void... nothing) {
        try {
            // Runs and tests serve the reply from this machine through the "updater.url" property.
            String url = System.getProperty("updater.url", UPDATE_URL);
            // ignoreContentType lets Jsoup accept a non-HTML reply, and body().text() recovers the
            // JSON text from the body Jsoup wraps it in. A 3000 ms timeout or bad JSON returns
            // null.
            return new JSONObject(Jsoup.connect(url).ignoreContentType(true).timeout(3000).get().body().text());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        if (reply == null) return;
        try {
            int versionCode = reply.getInt("version_code");
            // For example, a reply of 42 against an installed 41 stores 42, while 41 or lower
            // stores nothing. A missing version_name throws before apply, so nothing is written.
            if (versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                SharedPreferences sp = context.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE);
                sp.edit().putInt("version_code", versionCode)
                        .putString("version_name", reply.getString("version_name")).apply();
            }
        } catch (Exception ignored) {
        }
    }
}
