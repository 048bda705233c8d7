/*
 * Turns one WorkManager run into one notification. It reads "title" and "message" from the input
 * data and picks the activity to open from the "isUpdate" flag, adding a stickers extra when
 * "isStickers" is set. The intent is wrapped in a PendingIntent and attached to a notification
 * with expandable text on the "StatusesHighNotificationChannel" channel, which is posted through
 * the manager from ActivityHelper. Every path returns success, so a bad payload is dropped rather
 * than retried.
 */
package com.brarelix.saveit.work_manager.workers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brarelix.saveit.R;
import com.brarelix.saveit.ui.activities.main.MainActivity;
import com.brarelix.saveit.ui.activities.updater.AppUpdaterNoticeActivity;

import unnamed.ActivityHelper;
import unnamed.Logger;

/**
 * This worker posts a notification built from the title and message
 * in its input data.
 */
public final class FirebaseWorker extends Worker {

    public FirebaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        String title = getInputData().getString("title");
        if (title == null) title = "";

        String message = getInputData().getString("message");
        if (message == null) message = "";

        // Nulls were already turned into empty strings, so this one length check covers absent and
        // empty inputs; a title with no message posts nothing.
        if (title.length() == 0 || message.length() == 0) return Result.success();

        final Context context = getApplicationContext();
        Class<?> clz = getInputData().getBoolean("isUpdate", false) ? AppUpdaterNoticeActivity.class : MainActivity.class;
        Intent intent = new Intent(context, clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getInputData().getBoolean("isStickers", false)) intent.putExtra("is_stickers_notif", true);

        // The clock cast to int is the request code, so each notification gets its own
        // PendingIntent instead of reusing one that matches an earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, Logger.pendingIntentFlags());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "StatusesHighNotificationChannel");
        notificationBuilder.setContentTitle(getInputData().getString("title"));
        notificationBuilder.setContentText(getInputData().getString("message"));
        notificationBuilder.setSmallIcon(R.drawable.notif);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(getInputData().getString("message"));

        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(getApplicationContext().getColor(R.color.colorAccent));

        NotificationManagerCompat notificationManager = ActivityHelper.getNotificationManager(getApplicationContext());
        // The time-based id makes each run post a new notification rather than replace the last
        // one.
        notificationManager.notify(((int) System.currentTimeMillis()), notificationBuilder.build());

        return Result.success();
    }
}
