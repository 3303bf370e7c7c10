/*
 * Extends the base Placemark with contact details, an image, a description, a category and links
 * for display. It is made either by wrapping an existing Placemark, which leaves the extra fields
 * at their defaults, or by fromJSON. fromJSON lets the base class parse its own fields first and
 * then reads the extra keys.
 */
package com.valrorio.appviewer.models;

import com.valrorio.meridian.editor.Placemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placemark with the details the app shows: contact data, image, description and links.
 */
public class WhitelabelPlacemark extends Placemark {

    /**
     * Initialised so that a placemark made by wrapping still has an empty, non-null link list.
     */
    private List<Link> links = new ArrayList<>();
    private String url;
    private String email;
    private String phone;
    private String imageURL;
    private String imageLayout;
    private String description;
    private String typeCategory;

    public WhitelabelPlacemark(Placemark placemark) {
        super(placemark);
    }

    /**
     * Used only by fromJSON, which fills the fields after construction.
     */
    private WhitelabelPlacemark() {}

    /** Reads the placemark's fields and "url", "email", "phone", "image_url", "image_layout", "description", "category" and "links". */
    public static WhitelabelPlacemark fromJSON(JSONObject json, String appId) throws JSONException {
        WhitelabelPlacemark placemark = new WhitelabelPlacemark();
        // parse fills the inherited fields from the same JSON and app id; the extra keys below are
        // read separately from it.
        placemark.parse(json, appId);
        // Reuses Page's link parsing, so unreadable links are dropped and a missing array gives an
        // empty list.
        placemark.links = Page.links(json.optJSONArray("links"));
        placemark.url = json.optString("url");
        placemark.email = json.optString("email");
        placemark.phone = json.optString("phone");
        placemark.imageURL = json.optString("image_url");
        placemark.imageLayout = json.optString("image_layout");
        placemark.description = json.optString("description");
        // Only the category defaults to null; the other text fields default to an empty string.
        placemark.typeCategory = json.optString("category", null);
        return placemark;
    }

    public String getMapId() {
        // The map id is the id of the parent of this placemark's key, so it needs a key that has a
        // parent.
        return getKey().getParent().getId();
    }

    public List<Link> getLinks() {
        return links;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImageLayout() {
        return imageLayout;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeCategory() {
        return typeCategory;
    }

    public Facility.Type getFacilityType() {
        return Facility.Type.fromString(getType());
    }
}
