package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * Records screens and events; they are written to the log.
 */
public class MeridianAnalytics {

    /**
     * Nothing is sent anywhere; screens and events only reach the debug log.
     */
    private static final MeridianLogger LOG = MeridianLogger.forTag("MeridianAnalytics");

    public static void screen(String name) {
        LOG.d("screen %s", name);
    }

    public static void event(String category, String action) {
        LOG.d("event %s/%s", category, action);
    }
}
