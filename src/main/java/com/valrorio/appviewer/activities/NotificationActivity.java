/*
 * Turns a launch from a notification into an open-location event, then closes at once. onCreate
 * acts only when the boolean extra "notification" is true, and finishes in either case without
 * showing content. The target app is chosen by appid first, then appdomain.
 */
package com.valrorio.appviewer.activities;

import android.net.Uri;
import android.os.Bundle;

import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getBooleanExtra("notification",false)){
            loadNotificationContent();
            finish();
        }
        else{
            finish();
        }
    }

    private void loadNotificationContent() {

        final String appid=getIntent().getStringExtra("appid");
        final String appdomain=getIntent().getStringExtra("appdomain");
        final String apppath=getIntent().getStringExtra("apppath");
        final String appurl = getIntent().getStringExtra("appurl");
        String path = apppath;

        // normal link for notification if any
        if (!Strings.isNullOrEmpty(appurl)) {
            path = appurl;
        }
        // DeepLinks if we have
        if (!Strings.isNullOrEmpty(getIntent().getDataString())) {
            // Each later check overrides the earlier ones, so the page comes from the data string
            // first, then appurl, then apppath. When both appurl and a data URI are set, the data
            // URI wins.
            path = getIntent().getDataString();
        }

        // With neither appid nor appdomain set, no event is posted and the activity simply
        // finishes.
        if (!Strings.isNullOrEmpty(appid)) {
            if (!Strings.isNullOrEmpty(path))
                OpenLocationEvent.forAppKey(EditorKey.forApp(appid)).openPage(Uri.parse(path)).post();
            else
                OpenLocationEvent.forAppKey(EditorKey.forApp(appid)).post();
        } else if(!Strings.isNullOrEmpty(appdomain)){
           if (!Strings.isNullOrEmpty(path))
               OpenLocationEvent.forAppDomain(appdomain).openPage(Uri.parse(path)).post();
           else
               OpenLocationEvent.forAppDomain(appdomain).post();
        }
    }
}
