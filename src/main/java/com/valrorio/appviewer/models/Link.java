/*
 * Describes one navigation target in the app: a Kind plus whichever of the other fields that kind
 * uses, with the rest left null, false or -1. Instances come from static factories, which each set
 * only the fields for one kind, or from two JSON parsers. fromShortJSON reads a compact "kind/id"
 * string, and fromJSON reads separate keys and interprets "type" according to the kind already
 * parsed. Both parsers return null when the kind text matches no Kind constant. Setting the map
 * key through setMapKey also sets the app key to the map key's parent, so factories that use the
 * setter keep the two keys consistent.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.tags.TagBeacon;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Link implements Serializable {

    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Link");
    /**
     * Decides which other fields are meaningful; it stays null after the public no-arg
     * constructor, or after fromJSON when the JSON has no "kind" key.
     */
    private Kind kind;
    private String name;
    private String title;
    private String url;
    private String imageURL;
    private Mode mode;
    private String amenitiesCategory;
    /**
     * Set only for PAGE links, by the page factories or by fromJSON when the kind is PAGE.
     */
    private Page.Type pageType;
    /**
     * Set by forAmenitiesCategory and forDirectionsToPlacemarkType, and by fromJSON only when the
     * kind is PLACEMARK.
     */
    private Facility.Type facilityType;
    private Placemark placemark;
    private Date startDate;
    private Date endDate;
    private String id;
    /**
     * Holds the raw "dtstart" text even when parsing it fails, so this can be non-null while
     * startDate is null; endDateString works the same way for "dtend".
     */
    private String startDateString;
    private String endDateString;
    private boolean allDay;
    private boolean requiresLogin;
    /**
     * The link to continue to after an ACCOUNT link; only account(Link) or the setter fills it.
     */
    private Link redirectToLink;
    /**
     * -1 is the default for every link; friends(int) is the only factory that replaces it.
     */
    private int step = -1;
    private String inviteKey;
    /**
     * Normally derived in setMapKey as the parent of mapKey, but setAppKey can also set it on its
     * own.
     */
    private EditorKey appKey;
    private EditorKey mapKey;
    private DirectionsDestination destination;
    private boolean isFacility;
    private String groupedBy;
    private String typeName;
    /**
     * MAC text of a tag beacon, used by ASSETBEACON links and by the tag-based SHOW_ON_MAP and
     * DIRECTIONS factories.
     */
    private String tagMac;

    /**
     * forWebpage(String, String, Mode, boolean) falls back to BROWSER when it receives a null
     * mode.
     */
    public static enum Mode {
        BROWSER,
        HOSTED
    }

    /**
     * Both parsers upper-case the JSON text with Locale.ENGLISH and pass it to valueOf, so
     * renaming a constant changes which JSON values are accepted.
     */
    public static enum Kind {
        PAGE,
        EVENT,
        PLACEMARK,
        HOME,
        SEARCH,
        FEATUREDPAGE,
        AMENITIES,
        NEAREST_AMENITY,
        DIRECTIONS,
        DIRECTIONS_TO_TYPE,
        SHOW_ON_MAP,
        ACCOUNT,
        MAP,
        FRIENDS,
        ASSETBEACON,
        BEACONTAG
    }

    /**
     * Leaves kind null, so a caller using this constructor must call setKind before the link is
     * usable by kind.
     */
    public Link() {}

    private Link(Kind kind) {
        this.kind = kind;
    }

    public static Link search() {
        return new Link(Kind.SEARCH);
    }

    public static Link home() {
        return new Link(Kind.HOME);
    }

    public static Link account() {
        return new Link(Kind.ACCOUNT);
    }

    /**
     * Pairs the ACCOUNT kind with the link to continue to afterwards.
     */
    public static Link account(Link redirectTo) {
        Link accountLink = new Link(Kind.ACCOUNT);
        accountLink.setRedirectToLink(redirectTo);
        return accountLink;
    }

    public static Link amenities() {
        return new Link(Kind.AMENITIES);
    }

    public static Link map(String title) {
        return map(title, null, null);
    }

    public static Link map(String title, EditorKey mapKey) {
        return map(title, mapKey, null);
    }

    /**
     * Uses setMapKey, so passing a null mapKey also leaves appKey null.
     */
    public static Link map(String title, EditorKey mapKey, DirectionsDestination destination) {
        Link link = new Link(Kind.MAP);
        link.setTitle(title);
        link.setMapKey(mapKey);
        link.setDestination(destination);
        return link;
    }

    public static Link friends() {
        return new Link(Kind.FRIENDS);
    }

    public static Link friends(int step) {
        Link link = new Link(Kind.FRIENDS);
        link.setStep(step);
        return link;
    }

    public static Link friends(String inviteKey) {
        Link link = new Link(Kind.FRIENDS);
        link.setInviteKey(inviteKey);
        return link;
    }

    public static Link forPage(String pageId, Page.Type type, String title) {
        Link link = new Link();
        link.kind = Kind.PAGE;
        link.pageType = type;
        link.id = pageId;
        link.title = title;
        return link;
    }

    /**
     * Copies page.getMode() unchanged, so unlike the String overloads this one does not replace a
     * null mode with BROWSER.
     */
    public static Link forWebpage(Page page) {
        Link link = new Link();
        link.id = page.getId();
        link.title = page.getName();
        link.kind = Kind.PAGE;
        link.pageType = Page.Type.WEBPAGE;
        link.mode = page.getMode();
        link.url = page.getUrl();
        link.requiresLogin = page.requiresLogin();
        return link;
    }

    public static Link forWebpage(String name, String url, Mode mode) {
        return forWebpage(name, url, mode, false);
    }

    /**
     * The three-argument overload delegates here with requiresLogin set to false.
     */
    public static Link forWebpage(String name, String url, Mode mode, boolean requiresLogin) {
        Link link = new Link();
        link.title = name;
        link.kind = Kind.PAGE;
        link.pageType = Page.Type.WEBPAGE;
        if (mode != null)
            link.mode = mode;
        else
            link.mode = Mode.BROWSER;
        link.url = url;
        link.requiresLogin = requiresLogin;
        return link;
    }

    public static Link forNearestAmenity(String categoryName, String category) {
        Link link = new Link();
        link.title = categoryName;
        link.kind = Kind.NEAREST_AMENITY;
        link.amenitiesCategory = category;
        return link;
    }

    public static Link forAmenitiesCategory(String title, Facility.Type type, String category) {
        Link link = new Link();
        link.kind = Kind.AMENITIES;
        link.title = title;
        link.facilityType = type;
        link.amenitiesCategory = category;
        return link;
    }

    /**
     * Uses setMapKey rather than the field so that appKey becomes the map key's parent.
     */
    public static Link forDirectionsToPlacemark(String placemarkName, String placemarkId, EditorKey mapKey) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS;
        link.setId(placemarkId);
        link.setTitle(placemarkName);
        link.setMapKey(mapKey);
        return link;
    }

    /**
     * Sets only kind and placemark; id, title and mapKey stay null for this form.
     */
    public static Link forDirectionsToPlacemark(Placemark placemark) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS;
        link.placemark = placemark;
        return link;
    }

    public static Link forDirectionsToPlacemarkType(Facility.Type placemarkType) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS_TO_TYPE;
        link.facilityType = placemarkType;
        return link;
    }

    /**
     * Reads the placemark's name immediately, so the placemark must be non-null here.
     */
    public static Link forShowOnMapPlacemark(Placemark placemark) {
        Link link = new Link();
        link.kind = Kind.SHOW_ON_MAP;
        link.placemark = placemark;
        link.title = placemark.getName();
        return link;
    }

    /**
     * Builds the map key from the tag's map id and the current app key, then identifies the tag by
     * its MAC.
     */
    public static Link forShowOnMapTag(TagBeacon tag) {
        Link link = new Link();
        link.kind = Kind.SHOW_ON_MAP;
        link.setMapKey(EditorKey.forMap(tag.getMapId(), MeridianApplication.getCurrentAppKey()));
        link.tagMac = tag.getMac();
        return link;
    }

    public static Link forDirectionsToTag(TagBeacon tag) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS;
        link.setMapKey(EditorKey.forMap(tag.getMapId(), MeridianApplication.getCurrentAppKey()));
        link.tagMac = tag.getMac();
        // Must run after setMapKey, because it reads the map key back through getMapKey; without
        // that earlier step it would receive null.
        link.destination = DirectionsDestination.forMapPoint(link.getMapKey(), tag.getLocation().getPoint());
        return link;
    }

    public static Link forPlacemark(String title, String placemarkId) {
        Link link = new Link();
        link.title = title;
        link.kind = Kind.PLACEMARK;
        link.id = placemarkId;
        return link;
    }

    public void setTagMac(String tagMac) {
        this.tagMac = tagMac;
    }

    public String getTagMac() {
        return tagMac;
    }

    public static Link forTag(String title, String tagMac) {
        Link link = new Link();
        link.title = title;
        link.kind = Kind.ASSETBEACON;
        link.tagMac = tagMac;
        return link;
    }

    /**
     * Unlike most factories this one stores the text in name, not title.
     */
    public static Link forEvent(String eventId, String name) {
        Link link = new Link();
        link.id = eventId;
        link.name = name;
        link.kind = Kind.EVENT;
        return link;
    }

    /**
     * Expects "link" to be "kind/id"; for example "page/42" gives kind PAGE and id "42". An
     * unknown kind logs an error and returns null. A value with no slash makes the index-1 access
     * throw ArrayIndexOutOfBoundsException to the caller. A missing "title" or "image" gives "",
     * since optString defaults to the empty string.
     */
    public static Link fromShortJSON(JSONObject json) throws JSONException {
        LOG.d("Link JSON: %s", json.toString());
        Link link = new Link();
        link.setTitle(json.optString("title"));

        // getString throws JSONException when "link" is absent, and that exception propagates to
        // the caller.
        String shortLink = json.getString("link");
        try {
            link.setKind(Kind.valueOf(shortLink.split("/")[0].toUpperCase(Locale.ENGLISH)));
        } catch (IllegalArgumentException e) {
            LOG.e("Invalid kind found in %s", shortLink);
            return null;
        }
        link.setId(shortLink.split("/")[1]);
        link.setImageURL(json.optString("image"));

        return link;
    }
    /**
     * Reads each key independently, so missing keys leave fields at their defaults. An unknown
     * "kind" returns null directly. An unknown "type" or "mode" reaches the outer catch and also
     * yields null, because Facility.Type.valueOf is called here rather than
     * Facility.Type.fromString, which would fall back to GENERIC. JSONException from a required
     * getString still propagates.
     */
    public static Link fromJSON(JSONObject json) throws JSONException {
        LOG.d("Link JSON: %s", json.toString());
        Link link = new Link();
        try {
            if (json.has("id"))
                link.setId(json.getString("id"));
            if (json.has("kind"))
                try {
                    link.setKind(Kind.valueOf(json.getString("kind").toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                    LOG.d("Kind %s is not supported", json.getString("kind"));
                    return null;
                }
            // Runs after kind is parsed because "type" means a facility type for PLACEMARK and a
            // page type for PAGE; for any other kind it is ignored. For example,
            // {"kind":"page","type":"webpage"} gives pageType WEBPAGE.
            if (json.has("type") && link.getKind() != null) {
                switch (link.getKind()) {
                    case PLACEMARK:
                        link.setFacilityType(Facility.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;

                    case PAGE:
                        link.setPageType(Page.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                }
            }
            if (json.has("type_name") && link.getKind() == Kind.PLACEMARK)
                link.setTypeName(json.getString("type_name"));
            // ASSETBEACON links require "mac"; getString throws JSONException when it is absent,
            // and that is not caught by the IllegalArgumentException handler below.
            if (link.getKind() == Kind.ASSETBEACON) {
                link.setTagMac(json.getString("mac"));
            }
            if (json.has("name"))
                link.setName(json.getString("name"));
            // Falls back to "label" when "name" is missing or empty; a missing label gives "" from
            // optString.
            if (Strings.isNullOrEmpty((link.getName())))
                link.setName(json.optString("label"));
            if (json.has("title"))
                link.setTitle(json.getString("title"));

            if (json.has("url"))
                link.setUrl(json.getString("url"));
            // "link" is used as the URL only when there is no "url" key, so "url" takes precedence
            // when both are present.
            if (json.has("link") && !json.has("url"))
                link.setUrl(json.getString("link"));

            if (json.has("image"))
                link.setImageURL(json.getString("image"));

            if (json.has("mode"))
                link.setMode(Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH)));

            link.setFacility(json.optBoolean("is_facility", false));
            // Passing null as the default keeps groupedBy null rather than "" when the key is
            // missing.
            link.setGroupedBy(json.optString("grouped_by", null));
            link.setRequiresLogin(json.optBoolean("requires_login", false));

            link.setAllDay(json.optBoolean("allday", false));
            // The raw string is stored before parsing, so a date that fails to parse is logged and
            // leaves startDate null while startDateString keeps the text.
            if (json.has("dtstart")) {
                link.setStartDateString(json.getString("dtstart"));
                try {
                    // Catches Throwable, so any failure from Dates.parseDate is only logged and
                    // does not discard the link.
                    link.setStartDate(Dates.parseDate(json.getString("dtstart")));
                } catch (Throwable t) {
                    LOG.e("Error parsing date: "+json.getString("dtstart"), t);
                }
            }

            if (json.has("dtend")) {
                link.setEndDateString(json.getString("dtend"));
                try {
                    link.setEndDate(Dates.parseDate(json.getString("dtend")));
                } catch (Throwable t) {
                    LOG.e("Error parsing date: "+json.getString("dtend"), t);
                }
            }
        } catch (IllegalArgumentException e) {
            // Reached from valueOf on "type" or "mode"; the whole link is discarded and null is
            // returned.
            LOG.e("Error parsing this", e);
            link = null;
        }
        return link;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public void setFacilityType(Facility.Type facilityType) {
        this.facilityType = facilityType;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getAmenitiesCategory() {
        return amenitiesCategory;
    }

    public void setAmenitiesCategory(String amenitiesCategory) {
        this.amenitiesCategory = amenitiesCategory;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public void setPlacemark(Placemark placemark) {
        this.placemark = placemark;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setRedirectToLink(Link redirectToLink) {
        this.redirectToLink = redirectToLink;
    }

    public Link getRedirectToLink() {
        return redirectToLink;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }


    public EditorKey getMapKey() {
        return mapKey;
    }

    /**
     * Changing the map key always overwrites appKey with the new key's parent, or with null when
     * mapKey is null, so any value set earlier through setAppKey is replaced.
     */
    public void setMapKey(EditorKey mapKey) {
        this.mapKey = mapKey;
        setAppKey(mapKey != null ? mapKey.getParent() : null);
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public void setDestination(DirectionsDestination destination) {
        this.destination = destination;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public boolean isFacility() {
        return isFacility;
    }

    public void setFacility(boolean facility) {
        isFacility = facility;
    }

    public String getGroupedBy() {
        return groupedBy;
    }

    public void setGroupedBy(String groupedBy) {
        this.groupedBy = groupedBy;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    /**
     * Private, because within this class only fromJSON fills the raw date strings.
     */
    private void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    private void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Prints redirectToLink through its own toString, so a chain of redirects appears nested;
     * tagMac is not included.
     */
    @Override
    public String toString() {
        return "Link{" +
                "id='" + id + '\'' +
                ", kind=" + kind +
                ", facilityType=" + facilityType +
                ", pageType=" + pageType +
                ", typeName=" + typeName +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", mode=" + mode +
                ", amenitiesCategory='" + amenitiesCategory + '\'' +
                ", placemark=" + placemark +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", startDateString='" + startDateString + '\'' +
                ", endDateString='" + endDateString + '\'' +
                ", allDay=" + allDay +
                ", requiresLogin=" + requiresLogin +
                ", redirectToLink=" + redirectToLink +
                ", step=" + step +
                ", inviteKey='" + inviteKey + '\'' +
                ", appKey='" + appKey + '\'' +
                ", mapKey='" + mapKey + '\'' +
                ", destination=" + destination +
                ", isFacility=" + isFacility +
                ", groupedBy='" + groupedBy + '\'' +
                '}';
    }
}
