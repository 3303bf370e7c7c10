/*
 * Creates the notification shown for each push message: the app's name as title, the push alert as
 * text, and a tap intent to NotificationActivity that carries the push bundle.
 */
package com.valrorio.appviewer.services;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.urbanairship.push.PushMessage;

/**
 * Builds the app's push notifications; a tap opens the location and page they name, through
 * NotificationActivity.
 */
public class NotificationFactory extends com.urbanairship.push.notifications.NotificationFactory {

    public NotificationFactory(Application application) {
        super(application);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        Intent intent = new Intent(getContext(), NotificationActivity.class);
        intent.putExtras(message.getPushBundle());
        // The extra flag tells NotificationActivity it was opened from a notification. NEW_TASK is
        // required to start an activity from this non-activity context.
        intent.putExtra("notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // notificationId is the PendingIntent request code, so each notification keeps its own
        // extras. UPDATE_CURRENT refreshes those extras when an id repeats, and auto-cancel
        // removes the notification on tap.
        return new NotificationCompat.Builder(getContext())
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message.getAlert())
                .setContentIntent(PendingIntent.getActivity(getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .build();
    }
}
