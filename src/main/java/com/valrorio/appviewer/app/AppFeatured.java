/*
 * Describes the featured home page (a header image URL, a layout style, a logo size and a list of
 * links), either parsed from the "featured" JSON or built with default values by dummy(). Unknown
 * style codes fall back to CLASSIC with an error log. When "style" is absent, fromJSON leaves the
 * style null, while dummy sets CLASSIC.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFeatured {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppFeatured");

    /**
     * Each constant holds the style code that fromStyle matches against the JSON value.
     */
    public enum Style {
        CLASSIC("home_style_1"),
        GLASS("home_style_3"),
        SMOKY_GLASS("home_style_2"),
        FROSTED_GLASS("home_style_4"),
        IMAGE_GRID("home_style_5");

        Style(String s) {
            style = s;
        }

        private String style;

        /**
         * "home_style_4" gives FROSTED_GLASS; an unmatched code such as "home_style_9", or null,
         * logs an error and gives CLASSIC.
         */
        static Style fromStyle(String str) {
            for (Style s : Style.values()) {
                if (s.style.equals(str)) {
                    return s;
                }
            }
            AppFeatured.LOG.e("Style " + str + " not supported for the home page");
            return CLASSIC;
        }
    }

    public enum LogoSize {
        HALF_WIDTH,
        FULL_WIDTH
    }

    private String imageUrl;
    private Style style;
    /**
     * HALF_WIDTH stays when logo_size is absent, empty or unrecognised.
     */
    private LogoSize logoSize = LogoSize.HALF_WIDTH;
    private List<Link> links = new ArrayList<>();

    public static AppFeatured dummy() {
        AppFeatured appFeatured = new AppFeatured();
        appFeatured.setStyle(Style.CLASSIC);
        return appFeatured;
    }

    public static AppFeatured fromJSON(JSONObject appFeaturedJSON) throws JSONException {
        AppFeatured appFeatured = new AppFeatured();

        // optString returns an empty string when the key is missing, so fromJSON never sets a null
        // image URL.
        appFeatured.setImageUrl(appFeaturedJSON.optString("image_url"));

        if (appFeaturedJSON.has("style")) {
            appFeatured.setStyle(Style.fromStyle(appFeaturedJSON.getString("style")));
        }

        // "links" is read only when present and non-empty; if it is not a JSON array, getJSONArray
        // throws and the whole parse fails. Each entry must be a JSON object.
        if (appFeaturedJSON.has("links") && !Strings.isNullOrEmpty(appFeaturedJSON.optString("links"))) {
            JSONArray linksJSON = appFeaturedJSON.getJSONArray("links");
            for (int i = 0; i < linksJSON.length(); i++) {
                JSONObject linkJSON = (JSONObject) linksJSON.get(i);
                // Entries without a non-empty "link" value are skipped and the rest keep their
                // order.
                if (linkJSON.has("link") && !Strings.isNullOrEmpty(linkJSON.optString("link"))) {
                    appFeatured.addLink(Link.fromShortJSON(linkJSON));
                }
            }
        }

        if (appFeaturedJSON.has("logo_size")) {
            try {
                String logoString = appFeaturedJSON.getString("logo_size");
                if (!Strings.isNullOrEmpty(logoString)) {
                    // "full_width" becomes FULL_WIDTH; an unknown value such as "huge" makes
                    // valueOf throw, which is logged while the size stays HALF_WIDTH.
                    appFeatured.setLogoSize(LogoSize.valueOf(logoString.toUpperCase(Locale.ENGLISH)));
                }
            } catch(Exception e) {
                LOG.e("Error parsing logo size", e);
            }
        }

        return appFeatured;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in this object.
     */
    public List<Link> getLinks() {
        return links;
    }

    public void addLink(Link link) {
        links.add(link);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public LogoSize getLogoSize() {
        return logoSize;
    }

    public void setLogoSize(LogoSize logoSize) {
        this.logoSize = logoSize;
    }

    @Override
    public String toString() {
        // Style and logo size are left out of the text.
        return "AppFeatured{" +
                "imageUrl='" + imageUrl + '\'' +
                ", links=" + links +
                '}';
    }
}
