package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

/**
 * STAND-IN for Urban Airship's push manager: it takes whether the user wants notifications and
 * which factory builds them; as no push arrives, it keeps neither.
 */
public class PushManager {

    public void setUserNotificationsEnabled(boolean enabled) {
    }

    public void setNotificationFactory(NotificationFactory factory) {
    }
}
