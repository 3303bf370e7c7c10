package com.urbanairship.push;

import android.os.Bundle;

/**
 * STAND-IN for Urban Airship's push message: the alert text of a push and the extras it carries.
 */
public class PushMessage {

    private final String alert;
    private final Bundle pushBundle;

    public PushMessage(String alert, Bundle pushBundle) {
        this.alert = alert;
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return alert;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
