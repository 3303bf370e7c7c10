/*
 * Wraps the SDK logger with a per-tag factory and a chainable setter for one of the app's
 * features, stored by enum name.
 */
package com.valrorio.appviewer.utils.log;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * The app's logger: the SDK's, with the app's features.
 */
public class WhitelabelLogger extends MeridianLogger {

    public enum Feature { UI, MAPS, LOCATION_SHARING }

    private WhitelabelLogger(String tag) {
        super(tag);
    }

    public static WhitelabelLogger forTag(String tag) {
        // Each call makes a new logger, so a feature set on one doesn't reach others.
        return new WhitelabelLogger(tag);
    }

    public WhitelabelLogger andFeature(Feature feature) {
        setFeature(feature.name());
        return this;
    }
}
