/*
 * Posts an auto-cancelling error notification, built only from string resources, saying that the
 * transcription of a message failed.
 */
package com.dormeren.vvmclient.android.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Tells the user that the transcription of a message failed.
 */
public class V2TErrorNotivication {
    private static final String CHANNEL_ID = "v2t_error";
    /**
     * Because this id is fixed, a new failure replaces the notification already shown instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 2;

    public V2TErrorNotivication() {
    }

    @SuppressWarnings("deprecation")
    public void displayNotification() {
        Context context = VVMApplication.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O on, a notification needs a channel; creating it again on each call leaves
        // an existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_v2t_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before O, the builder without a channel is the only constructor available, which is
            // why the deprecation warning is suppressed.
            builder = new Notification.Builder(context);
        }
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.notification_v2t_error_title))
                .setContentText(context.getString(R.string.notification_v2t_error_text))
                .setAutoCancel(true)
                .build());
    }
}
