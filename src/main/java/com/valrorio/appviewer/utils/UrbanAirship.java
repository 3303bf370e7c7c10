/*
 * Starts the Airship push SDK for the application and keeps its user-notification switch in step
 * with the app's own setting. init does its setup only when isUAEnabled reports true: it builds a
 * production config, calls takeOff, applies the stored notifications preference and installs the
 * app's NotificationFactory. setUserNotificationsEnabled forwards a change only once the SDK is
 * flying, so it does nothing when init skipped takeOff.
 */
package com.valrorio.appviewer.utils;

import android.app.Application;

import com.valrorio.appviewer.services.NotificationFactory;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

public class UrbanAirship {
    public static void init(Application application) {
        if (WhitelabelUtils.isUAEnabled()) {

            AirshipConfigOptions config = new AirshipConfigOptions.Builder()
                        .setGcmSender("")
                        .setProductionAppKey("")
                        .setProductionAppSecret("")
                        .setInProduction(true)
                        .build();

            UAirship.takeOff(application, config);
            // Reads the stored preference through WhitelabelPrefsManager.shared(), so
            // WhitelabelPrefsManager.init must already have run or this throws
            // IllegalStateException.
            UAirship.shared().getPushManager().setUserNotificationsEnabled(WhitelabelUtils.areUserNotificationsEnabled());
            UAirship.shared().getPushManager().setNotificationFactory(new NotificationFactory(application));
        }
    }

    public static void setUserNotificationsEnabled(boolean allowsNotifications) {
        if (UAirship.isFlying()) {
            UAirship.shared().getPushManager().setUserNotificationsEnabled(allowsNotifications);
        }
    }
}
