package com.valrorio.meridian.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product tier's feature flags, as the server computed them for the current app.
 */
public class Sku {

    private static final Sku shared = new Sku();

    private boolean showTags;

    public static Sku getShared() {
        return shared;
    }

    /** Reads the app's "computed_sku" object; a flag that is absent is off. */
    public void processJSONObject(JSONObject computedSku) throws JSONException {
        // Each call replaces the flag; a missing or non-boolean "tags" turns it off.
        showTags = computedSku.optBoolean("tags", false);
    }

    public boolean showTags() {
        return showTags;
    }
}
