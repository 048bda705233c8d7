/*
 * Checks a watched folder for images and videos modified after a stored cutoff and posts a
 * notification for each kind it finds. FileObserverModal supplies the folder path, the preference
 * name and key, the title, the icon, the target activity and the base notification id. Image
 * alerts use that id and video alerts use the id plus 1, so each kind keeps a single notification
 * that later ones replace. After each alert the cutoff is moved to the modification time of the
 * file that HelperMethods.getLatestFileFromDir returns, and later passes compare against that
 * time. Call start() once per pass.
 */
package com.brarelix.saveit.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.content.ContextCompat;

import com.brarelix.saveit.R;
import com.brarelix.saveit.modal.FileObserverModal;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.util.Date;

public class CheckForFiles {
    private Context classContext;
    private HelperMethods helperMethods;
    /**
     * Public and static, so every instance and outside code share the builder made last; it stays
     * null until the first alert.
     */
    public static NotificationCompat.Builder notification;
    private Notification notif;
    private FileObserverModal modal;
    private NotificationManager mNM;
    /**
     * Static and shared; it is set from the listing on each pass and only gates the loop.
     */
    private static int count = 0;

    public CheckForFiles(Context context,
                         NotificationManager notificationManager,
                         FileObserverModal fileModal) {
        this.classContext = context;
        this.modal = fileModal;
        this.helperMethods = new HelperMethods(context);
        this.mNM = notificationManager;
    }

    public CheckForFiles start() {
        CheckForNewFiles();
        return this;
    }

    public NotificationCompat.Builder getBuilder() {
        return notification;
    }

    /**
     * The whole pass is skipped unless both storage permissions are granted.
     */
    private void CheckForNewFiles() {
        int permission = ContextCompat.checkSelfPermission(this.classContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(this.classContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                permission == PackageManager.PERMISSION_GRANTED) {
            File[] allFiles = null;
            File folder = new File(this.modal.getPath());
            // A plain file at the watched path is deleted, and a directory is created there
            // instead.
            if (folder.isFile()) {
                folder.delete();
            }
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (folder.isDirectory()) {
                try {
                    // listFiles() returns null if the directory cannot be read, and in that case
                    // no file is checked.
                    allFiles = new File(this.modal.getPath()).listFiles();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // With nothing saved the cutoff is now, and it is saved, so files already present on
            // the first run are ignored and files arriving after it count as new.
            long presentTime = this.classContext
                    .getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE)
                    .getLong(this.modal.getSharedPrefName(), System.currentTimeMillis());
            if (!this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).contains(this.modal.getSharedPrefName())) {
                this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).edit()
                        .putLong(this.modal.getSharedPrefName(), presentTime).apply();
            }
            Date lastModDate = new Date(presentTime);
            if (allFiles != null) {
                count = allFiles.length;
            }
            if (allFiles != null && count > 0) {
                for (File file : allFiles) {
                    // The cutoff was read before the loop, so every file newer than it triggers an
                    // alert in this pass, even after a notification has moved the stored time. For
                    // example, with a cutoff of 1000, images at 1200 and 1500 post the image alert
                    // twice under one id.
                    if (new Date(file.lastModified()).compareTo(lastModDate) > 0) {
                        // The two checks are independent, so a file for which both helpers return
                        // true posts both alerts.
                        if (HelperMethods.isImage(file)) {
                            showImageStatusNotification(this.modal);
                        }
                        if (HelperMethods.isVideo(file)) {
                            showVideoStatusNotification(this.modal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and posts the image alert under the modal's base id, then saves the new cutoff.
     */
    private void showImageStatusNotification(FileObserverModal modal) {
        String channelID = "1111";
        String channelName = "New Image Status";

        notification = new Builder(this.classContext, channelID);

        Intent resultIntent = new Intent(this.classContext, modal.getIntentClass());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code matches the notification id, which keeps the image and video pending
        // intents apart.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.classContext, modal.getNumber(), resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // Channels exist only from Android O on; recreating an existing one is allowed.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            ((NotificationManager) this.classContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        notification.setContentTitle(modal.getNotifTitle())
                .setContentText("New Image Status, Refresh Now!")
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(modal.getIcon()).setShowWhen(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(this.classContext, R.color.colorAccent));
        this.notif = notification.build();
        // With this flag, a replacement notification under the same id does not sound or vibrate
        // again.
        this.notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        this.mNM.notify(modal.getNumber(), this.notif);
        File latestFile = HelperMethods.getLatestFileFromDir(this.modal.getPath());
        long lastModified = 0;
        if (latestFile != null) {
            lastModified = latestFile.lastModified();
        }
        SharedPreferences shp = this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE);
        // If no file is returned, the old cutoff is kept rather than being reset to 0, which would
        // make every file new again.
        if (lastModified != 0) {
            shp.edit().putLong(this.modal.getSharedPrefName(), lastModified).apply();
        }
    }

    /**
     * Works the same way as the image alert, but uses its own channel and the id plus 1.
     */
    private void showVideoStatusNotification(FileObserverModal modal) {
        String channelID = "2222";
        String channelName = "New Video Status";

        notification = new Builder(this.classContext, channelID);

        Intent resultIntent = new Intent(this.classContext, modal.getIntentClass());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using base plus 1 keeps this request code and notification id away from the image
        // alert's; a modal whose number is one below another's would collide with that modal's
        // image id.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.classContext, modal.getNumber() + 1, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            ((NotificationManager) this.classContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        notification.setContentTitle(modal.getNotifTitle())
                .setContentText("New Video Status, Refresh Now!")
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(modal.getIcon()).setShowWhen(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(this.classContext, R.color.colorAccent));
        this.notif = notification.build();
        this.notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Posting under base plus 1 replaces only an earlier video alert, never the image alert.
        this.mNM.notify(modal.getNumber() + 1, this.notif);
        File latestFile = HelperMethods.getLatestFileFromDir(this.modal.getPath());
        long lastModified = 0;
        if (latestFile != null) {
            lastModified = latestFile.lastModified();
        }
        SharedPreferences shp = this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE);
        // The cutoff is saved asynchronously through apply(), and later reads in the same process
        // already see the new value.
        if (lastModified != 0) {
            shp.edit().putLong(this.modal.getSharedPrefName(), lastModified).apply();
        }
    }
}
