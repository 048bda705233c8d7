/*
 * Handles a tap on a notification action. It cancels the notification whose id arrives in the
 * "notifID" extra, then opens the store listing for this app's own package.
 */
package com.brarelix.saveit.services.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class NotifActionReceiver extends BroadcastReceiver {
    /**
     * These paths and the file listing are computed each time the receiver is constructed.
     */
    private final String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String targetPath = ExternalStorageDirectoryPath + "/WhatsApp/Media/.Statuses/";
    private File[] allFiles = new File(targetPath).listFiles();

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Throws if the intent carries no extras, because getExtras() then returns null.
        notificationManager.cancel(intent.getExtras().getInt("notifID"));
        // A receiver's context has no task of its own, so the store opens in a new one.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
