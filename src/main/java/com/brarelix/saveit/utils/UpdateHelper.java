/*
 * Checks whether a newer build of the app has been published and, if so, posts a notification that
 * leads to the store listing. checkForUpdate first reads the version_code cached in the
 * "isAppUpdated" preferences; if it is above the installed versionCode it notifies at once,
 * otherwise ScanUrlTask fetches a JSON document off the main thread, caches any higher version and
 * notifies. isupdateAvailable answers from that cache alone, with no network call. The forceUpdate
 * flag is read when the notification is built, so it must be set before a check starts.
 */
package com.brarelix.saveit.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brarelix.saveit.R;
import com.brarelix.saveit.modal.UpdaterModal;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UpdateHelper {
    private Context classContext;

    private SharedPreferences sp;
    /**
     * When true the update notification is posted as ongoing, so the user cannot swipe it away;
     * stays true unless forceUpdate(false) is called.
     */
    private boolean forceUpdate = true;

    public UpdateHelper(Context context) {
        classContext = context;
        sp = classContext.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE);
        context.getApplicationContext().registerReceiver(new NotifActionReceiver(), new IntentFilter());
    }

    /**
     * Only notifications built after this call see the new value.
     */
    public void forceUpdate(boolean causedByMain) {
        forceUpdate = causedByMain;
    }

    public void checkForUpdate() {
        // A cached 0 means nothing was stored yet. Example: cached 12 with installed 10 notifies
        // straight from the cache; cached 0 or 10 falls through to a network fetch instead.
        int versionCode = sp.getInt("version_code", 0);
        String versionName = sp.getString("version_name", "");

        try {
            if (versionCode != 0 && versionCode > classContext.getPackageManager().getPackageInfo(classContext.getPackageName(), 0).versionCode) {
                showUpdateNotif(classContext, versionCode, versionName);
            } else {
                new ScanUrlTask(classContext).execute();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version is compared again here, so a value at or below the installed versionCode posts
     * nothing; e.g. fetched 10 with installed 10 shows no notification.
     */
    private void showUpdateNotif(Context context, int versionCode, String versionName) {
        try {
            if (versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                // UpdateAvailable start notification

                Intent intent = new Intent(context, com.brarelix.saveit.services.receivers.NotifActionReceiver.class);
                int notifID = 489610298;
                intent.putExtra("notifID", notifID);

                // notifID is also the request code, and FLAG_IMMUTABLE is required for
                // PendingIntents on recent Android versions.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifID, intent, PendingIntent.FLAG_IMMUTABLE);
                String CHANNEL_ID = "2222";

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder nb = new NotificationCompat.Builder(context, CHANNEL_ID);
                nb.setContentTitle("Update Available! (" + versionName + ")")
                        .setContentIntent(pendingIntent)
                        .setContentText("Update App for New Features & Bug Fixes!")
                        .setSmallIcon(R.drawable.notif)
                        .setVibrate(new long[]{0, 100, 100, 100})
                        .setOngoing(forceUpdate)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent));

                // Channels exist only from Android O; on those versions the channel's low
                // importance and disabled vibration govern the alert rather than the builder's
                // vibrate pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Status Saver Updater", NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    NotificationManager mNotificationManager = (NotificationManager) classContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.createNotificationChannel(channel);
                }

                Notification notification = nb.build();
                // Each check re-posts under the same id, and this flag makes such repeats update
                // silently instead of alerting again.
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notificationManager.notify(notifID, notification);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs blocking network I/O, so it is only called from doInBackground; the 3-second
     * timeout and any connection failure surface as IOException to the caller.
     */
    private UpdaterModal parseJsonObject() throws IOException {
        UpdaterModal updaterModal = new UpdaterModal();

        Document document = Jsoup.connect("https://www.updates.example/app_updates/ss/updater.json".trim())
                .ignoreContentType(true).timeout(3000)
                .header("Connection", "keep-alive")
                .header("Cache-Control", "max-age=0")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.125 Safari/537.36")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", "Status Saver (App)")
                .header("Accept-Encoding", "gzip,deflate,sdch")
                .header("Accept-Language", "en-US,en;q=0.8,ru;q=0.6")
                .get();

        // Jsoup parses the response as HTML, so the body's text is the raw JSON. On a JSON error
        // the modal is returned with only the fields set before the failure.
        String json = document.body().text();
        try {
            JSONObject mainObject = new JSONObject(json);
            updaterModal.setVersionCode(mainObject.getInt("version_code"));
            updaterModal.setVersionName(mainObject.getString("version_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updaterModal;
    }

    /**
     * Same comparison as checkForUpdate but from the cache only; returns false when nothing is
     * cached or the package lookup fails.
     */
    public boolean isupdateAvailable() {
        int versionCode = sp.getInt("version_code", 0);
        if (versionCode != 0) {
            try {
                if (versionCode > classContext.getPackageManager().getPackageInfo(classContext.getPackageName(), 0).versionCode) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class ScanUrlTask extends AsyncTask<String, UpdaterModal, UpdaterModal> {

        private Context context;

        ScanUrlTask(Context context) {
            this.context = context;
        }

        @Override
        protected UpdaterModal doInBackground(String... params) {
            try {
                return parseJsonObject();
            } catch (IOException e) {
                // A network failure becomes null, which onPostExecute treats as no result and
                // skips silently.
                return null;
            }
        }

        @Override
        protected void onPostExecute(UpdaterModal modal) {
            if (modal != null) {
                try {
                    // Only a strictly newer version is cached, so an older or equal remote value
                    // never overwrites the stored one.
                    if (modal.getVersionCode() > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                        sp.edit().putInt("version_code", modal.getVersionCode())
                                .putString("version_name", modal.getVersionName())
                                .apply();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Called even when the version is not newer; showUpdateNotif's own comparison then
                // suppresses the notification.
                showUpdateNotif(context, modal.getVersionCode(), modal.getVersionName());
            }
            super.onPostExecute(modal);
        }
    }

    /**
     * Cancels the notification whose id arrives in the "notifID" extra, then opens the store
     * listing; the intent must carry extras, or getExtras() returns null.
     */
    private class NotifActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intent.getExtras().getInt("notifID"));
            // Opens this package's store listing through the market scheme, in a new task, since a
            // receiver's context has none.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
