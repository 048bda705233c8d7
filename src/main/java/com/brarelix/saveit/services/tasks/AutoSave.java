/*
 * Does one auto-save pass over a watched folder, driven by a FileObserverModal that supplies the
 * path, the preference key, the notification title, the icon and the id. A cutoff time is read
 * from SharedPreferences, and every image or video modified after it is copied into a StorySaver
 * folder on external storage. Each copy is followed by a media scan and a notification. The cutoff
 * is moved forward before each copy so that the next pass skips files already handled. Callers
 * construct the object, call start() once per pass, and may then read the last builder through
 * getBuilder().
 */
package com.brarelix.saveit.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.content.ContextCompat;

import com.brarelix.saveit.R;
import com.brarelix.saveit.modal.FileObserverModal;
import com.brarelix.saveit.utils.HelperMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

public class AutoSave {
    private Context classContext;
    private HelperMethods helperMethods;
    /**
     * Static, so all instances share it; it holds whichever builder was made last and stays null
     * until a pass finds a new file.
     */
    private static NotificationCompat.Builder notification;
    private Notification notif;
    private FileObserverModal modal;
    private NotificationManager mNM;
    /**
     * Static and overwritten on every pass; it only gates the loop below.
     */
    private static int count = 0;

    public AutoSave(final Context context, final NotificationManager notificationManager, FileObserverModal fileObserverModal) {
        this.classContext = context;
        this.modal = fileObserverModal;
        this.helperMethods = new HelperMethods(context);
        this.mNM = notificationManager;
        // The receiver goes on the application context, so it outlives the context passed in; each
        // construction registers one more.
        context.getApplicationContext().registerReceiver(new AutoSaveDismissalReceiver(), new IntentFilter());
    }

    public AutoSave start() {
        CheckForNewFiles();
        return this;
    }

    /**
     * Returns null until some pass has built a notification.
     */
    public Builder getBuilder() {
        return notification;
    }

    /**
     * Nothing happens unless both storage permissions are granted.
     */
    private void CheckForNewFiles() {
        int permission = ContextCompat.checkSelfPermission(this.classContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(this.classContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                permission == PackageManager.PERMISSION_GRANTED) {
            File[] allFiles = null;
            File folder = new File(this.modal.getPath());
            // A plain file at the watched path is deleted so that a directory can be created there
            // in its place.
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
                    // listFiles() returns null when the path cannot be read, so allFiles can stay
                    // null and the loop is skipped.
                    allFiles = new File(this.modal.getPath()).listFiles();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // Reads the time saved by the last pass. With nothing saved it defaults to now and is
            // saved, so on a first run no existing file counts as new and later files do.
            long presentTime = this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).getLong(this.modal.getSharedPrefName(), System.currentTimeMillis());
            if (!this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).contains(this.modal.getSharedPrefName())) {
                this.classContext.getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).edit().putLong(this.modal.getSharedPrefName(), presentTime).apply();
            }
            Date lastModDate = new Date(presentTime);
            if (allFiles != null) {
                count = allFiles.length;
            }
            if (!(allFiles == null || count <= 0)) {
                for (File file : allFiles) {
                    // The comparison uses the cutoff read before the loop, so moving the stored
                    // time inside the loop does not change this pass; with a cutoff of 1000 and
                    // files at 900, 1200 and 1500, only the two later files are handled.
                    if (new Date(file.lastModified()).compareTo(lastModDate) > 0 && (HelperMethods.isImage(file) || HelperMethods.isVideo(file))) {
                        try {
                            Intent dismissIntent = new Intent(this.classContext, com.brarelix.saveit.receivers.AutoSaveDismissReceiver.class);
                            dismissIntent.putExtra("notifId", this.modal.getNumber());
                            // Casting the current time gives a request code that usually differs
                            // from the previous one, so each pending intent stays separate.
                            PendingIntent contentIntent = PendingIntent.getBroadcast(this.classContext, (int) System.currentTimeMillis(), dismissIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                                // Creating a channel that already exists is allowed, so repeating
                                // this on every file does no harm.
                                NotificationChannel channel = new NotificationChannel("3333", "Auto Save Status",
                                        NotificationManager.IMPORTANCE_LOW);
                                channel.enableVibration(false);
                                ((NotificationManager) this.classContext.getSystemService(Context.NOTIFICATION_SERVICE))
                                        .createNotificationChannel(channel);
                            }
                            // A new builder is made for each file, and all of them post under the
                            // same id, so each one replaces the previous notification.
                            notification = new Builder(this.classContext, "3333");
                            notification.setContentTitle(this.modal.getNotifTitle())
                                    .setContentText("New Status Saved (Auto Save)")
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(this.modal.getIcon()).setShowWhen(true)
                                    .setVibrate(new long[]{0, 100, 100, 100})
                                    .setColor(ContextCompat.getColor(this.classContext, R.color.colorAccent));
                            this.notif = notification.build();
                            // With this flag set, replacing the notification does not alert the
                            // user again.
                            this.notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                            // Unlike CheckForFiles, a null result stores 0 here, and on the next
                            // pass every file then counts as new.
                            File latestFile = HelperMethods.getLatestFileFromDir(this.modal.getPath());
                            long lastModified = latestFile != null ? latestFile.lastModified() : 0;
                            // The cutoff is saved before the copy, so a file whose copy throws
                            // IOException is not tried again on later passes.
                            this.classContext
                                    .getSharedPreferences(this.modal.getSharedPrefName(), Context.MODE_PRIVATE).edit()
                                    .putLong(this.modal.getSharedPrefName(), lastModified).apply();

                            transfer(file, notif, this.modal.getNumber());

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies curFile into the StorySaver folder under its own name, then makes it visible to the
     * media store and posts the notification. An existing file with that name is overwritten,
     * because FileOutputStream truncates it.
     */
    private void transfer(File curFile, Notification notification, int notificationId) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver/";
        File targetPath = new File(path + curFile.getName());
        if (!targetPath.getParentFile().exists()) {
            targetPath.getParentFile().mkdirs();
        }
        // The output stream would create the file anyway; this call only makes sure it exists
        // before the streams open.
        if (!targetPath.exists()) {
            targetPath.createNewFile();
        }
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(curFile).getChannel();
            dst = new FileOutputStream(targetPath).getChannel();
            dst.transferFrom(src, 0, src.size());

            // On KitKat and later the scanner is called directly; older versions get the scan
            // broadcast instead.
            if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(this.classContext, new String[]{path + curFile.getName()}, null, null);
            } else {
                Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanFileIntent.setData(Uri.fromFile(new File(path + curFile.getName())));
                this.classContext.sendBroadcast(scanFileIntent);
            }

            // Runs only after the copy and the scan succeed, so a failed copy posts no
            // notification.
            mNM.notify(notificationId, notification);

        } finally {
            // Both channels are closed even if the copy throws; the checks skip a stream that
            // never opened.
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    //This dismisses the Auto Save Notification when clicked...
    private class AutoSaveDismissalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intent.getExtras().getInt("notifId"));
            // Closes the notification shade once the notification has been cancelled.
            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        }
    }

}
