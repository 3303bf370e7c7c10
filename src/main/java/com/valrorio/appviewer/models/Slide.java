/*
 * Holds one slideshow image URL and an optional caption. Slides are built only within the package
 * by fromJSON, which requires "url" and defaults a missing caption to an empty string.
 */
package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Slide {

    private String url;
    private String caption;

    static Slide fromJSON(JSONObject json) throws JSONException {
        Slide slide = new Slide();
        slide.url = json.getString("url");
        slide.caption = json.optString("caption");
        return slide;
    }

    public String getUrl() {
        return url;
    }

    public String getCaption() {
        return caption;
    }
}
