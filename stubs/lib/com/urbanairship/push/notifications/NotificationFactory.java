package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * STAND-IN for Urban Airship's base of the factories that build push notifications.
 */
public abstract class NotificationFactory {

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
