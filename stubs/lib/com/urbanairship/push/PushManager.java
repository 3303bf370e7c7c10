package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

/**
 * STAND-IN for Urban Airship's push manager: it records whether the user wants notifications and
 * which factory builds them.
 */
public class PushManager {

    private boolean userNotificationsEnabled;
    private NotificationFactory notificationFactory;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }
}
