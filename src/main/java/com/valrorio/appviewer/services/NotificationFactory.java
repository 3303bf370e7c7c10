package com.valrorio.appviewer.services;

import android.app.Application;

/**
 * Builds the app's push notifications; a tap opens the location and page they name, through
 * NotificationActivity.
 */
public class NotificationFactory extends com.urbanairship.push.notifications.NotificationFactory {

    public NotificationFactory(Application application) {
        super(application);
    }
}
