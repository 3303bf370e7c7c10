/*
 * Reads a location key and a notifications flag from the launching intent, and shows them in a
 * single padded TextView together with whether CampaignsService currently monitors that key.
 */
package com.valrorio.meridian.internal.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;

/**
 * Shows the state of a location's campaigns: the location, whether it is monitored and whether
 * the user allows notifications.
 */
public class CampaignDebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be missing. The key is then null, the text shows "null", and Monitored
        // reads false.
        EditorKey appKey = (EditorKey) getIntent().getSerializableExtra("EDITOR_KEY_EXTRA");
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setPadding(32, 32, 32, 32);
        // Monitored is true only when the intent's key equals the stored key, comparing ids and
        // parents through EditorKey.equals.
        text.setText("Location: " + appKey
                + "\nMonitored: " + (appKey != null && appKey.equals(CampaignsService.getMonitoredAppKey()))
                + "\nNotifications: " + (getIntent().getBooleanExtra("NOTIFICATIONS_ACTIVE_EXTRA", false) ? "on" : "off"));
        setContentView(text);
    }
}
