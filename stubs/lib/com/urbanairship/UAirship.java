package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/**
 * STAND-IN for Urban Airship (push is a service that is not rebuilt): taking off only marks it
 * flying, and its push manager keeps nothing; no push arrives.
 */
public class UAirship {

    private static UAirship shared;

    private final PushManager pushManager = new PushManager();

    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship();
    }

    public static boolean isFlying() {
        return shared != null;
    }

    public static UAirship shared() {
        if (shared == null) throw new IllegalStateException("takeOff must be called first");
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
