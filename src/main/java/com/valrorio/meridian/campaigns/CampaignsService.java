package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request.Method;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;

/**
 * Proximity campaigns of a location: which location is monitored, and the reset of the campaigns'
 * timeouts on the server. (The beacon monitoring itself needs Bluetooth hardware, which this host
 * lacks, so monitoring here only records the location.)
 */
public class CampaignsService {

    /**
     * Only one location is monitored at a time. startMonitoring replaces the previous one, and
     * stopMonitoring sets it back to null.
     */
    private static EditorKey monitoredAppKey;

    public static void startMonitoring(Context context, EditorKey appKey) {
        monitoredAppKey = appKey;
    }

    public static void stopMonitoring(Context context, boolean clearState) {
        monitoredAppKey = null;
    }

    public static EditorKey getMonitoredAppKey() {
        return monitoredAppKey;
    }

    /** Lets every campaign of the location fire again, as if it never had. */
    public static void resetAllCampaigns(Context context, EditorKey appKey, MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
        // On success the listener gets null, since the response carries nothing that parseJSON
        // reads.
        new ResetRequest.Listeners(appKey).setListener(listener).setErrorListener(errorListener).build().sendRequest();
    }

    private static class ResetRequest extends MeridianJSONRequest<Void> {
        private final EditorKey appKey;

        private ResetRequest(Listeners listeners) {
            super(listeners);
            appKey = listeners.appKey;
        }

        @Override
        protected String getUrl() {
            // The id is encoded so that characters such as '/' in it cannot change the path.
            return "/api/apps/" + Uri.encode(appKey.getId()) + "/campaigns/reset";
        }

        @Override
        protected int getMethod() {
            return Method.POST;
        }

        @Override
        protected Void parseJSON(JSONObject json) {
            // The response body is ignored: success is the only result.
            return null;
        }

        /**
         * Builder that carries the location key into the request.
         */
        static class Listeners extends MeridianRequest.Builder<Void, ResetRequest, Listeners> {
            private final EditorKey appKey;

            Listeners(EditorKey appKey) {
                this.appKey = appKey;
            }

            @Override
            public ResetRequest build() {
                return new ResetRequest(this);
            }
        }
    }
}
