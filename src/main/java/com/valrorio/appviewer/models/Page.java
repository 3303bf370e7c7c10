/*
 * Parses a page and its nested links, sections, tabs and slides from JSON in fromJSON. Links go
 * through the shared links helper, which WhitelabelPlacemark also uses. After parsing, the getters
 * expose the lists directly. The two map-link methods split the page's links by kind, and the
 * second is built by removing the first's result from a copy.
 */
package com.valrorio.appviewer.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page. Its type decides which of the other fields are used: links for default pages,
 * sections for lists, tabs, a URL for web pages, slides for slideshows.
 */
public class Page {

    public enum Type { DEFAULT, LIST, TABS, EVENT_LIST, WEBPAGE, SLIDESHOW }

    public static class Tab {
        private String pageId;
        private String title;

        public String getPageId() {
            return pageId;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Section {
        private String title;
        private List<Link> links;

        public String getTitle() {
            return title;
        }

        public List<Link> getLinks() {
            return links;
        }
    }

    private String id;
    private String name;
    private Type type;
    private String url;
    private Link.Mode mode;
    private boolean requiresLogin;
    private List<Link> links;
    private String email;
    private String phone;
    private String imageURL;
    private String layout;
    private String description;
    private String style;
    /**
     * Starts empty so a page without sections still has a list to iterate.
     */
    private List<Section> sections = new ArrayList<>();
    private List<Tab> tabs;
    private List<Slide> slides;

    public static Page fromJSON(JSONObject json) throws JSONException {
        Page page = new Page();
        page.id = json.getString("id");
        page.name = json.optString("name");
        // The "type" string is upper-cased in a fixed English locale before matching, so
        // "event_list" becomes EVENT_LIST. The fixed locale avoids locale-specific case mappings
        // such as the Turkish dotless i. A missing type means DEFAULT. An unknown type makes
        // valueOf throw IllegalArgumentException, which is not a JSONException.
        page.type = Type.valueOf(json.optString("type", "default").toUpperCase(Locale.ENGLISH));
        page.url = json.optString("url", null);
        // mode stays null when the key is absent; an unknown mode throws IllegalArgumentException
        // just as an unknown type does.
        if (json.has("mode")) page.mode = Link.Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH));
        page.requiresLogin = json.optBoolean("requires_login");
        // links is never null: a missing array gives an empty list.
        page.links = links(json.optJSONArray("links"));
        page.email = json.optString("email");
        page.phone = json.optString("phone");
        page.imageURL = json.optString("image_url");
        // Pages without a layout get "page_layout_1".
        page.layout = json.optString("layout", "page_layout_1");
        page.description = json.optString("description");
        page.style = json.optString("style");
        JSONArray sections = json.optJSONArray("sections");
        // The null check sits in the loop condition, so a missing "sections" array adds nothing.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            Section section = new Section();
            section.title = sections.getJSONObject(i).optString("title");
            section.links = links(sections.getJSONObject(i).optJSONArray("links"));
            page.sections.add(section);
        }
        JSONArray tabs = json.optJSONArray("tabs");
        // Unlike sections, tabs and slides stay null when absent, so callers must tell a missing
        // list from an empty one.
        if (tabs != null) {
            page.tabs = new ArrayList<>();
            for (int i = 0; i < tabs.length(); i++) {
                Tab tab = new Tab();
                // Each tab must have "page_id"; a single tab without it makes the whole page fail
                // to parse.
                tab.pageId = tabs.getJSONObject(i).getString("page_id");
                tab.title = tabs.getJSONObject(i).optString("title");
                page.tabs.add(tab);
            }
        }
        JSONArray slides = json.optJSONArray("slides");
        if (slides != null) {
            page.slides = new ArrayList<>();
            for (int i = 0; i < slides.length(); i++) {
                page.slides.add(Slide.fromJSON(slides.getJSONObject(i)));
            }
        }
        return page;
    }

    /** The links that parse; an unknown kind or type is dropped. */
    public static List<Link> links(JSONArray array) throws JSONException {
        List<Link> links = new ArrayList<>();
        // A null array yields an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            Link link = Link.fromJSON(array.getJSONObject(i));
            // Entries for which fromJSON returns null are skipped, so positions in the result can
            // differ from those in the array.
            if (link != null) links.add(link);
        }
        return links;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Link.Mode getMode() {
        return mode;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public List<Link> getLinks() {
        return links;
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

    public String getLayout() {
        return layout;
    }

    public String getDescription() {
        return description;
    }

    public String getStyle() {
        return style;
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    /** The links shown on the map, each giving a directions and a show-on-map row. */
    public List<Link> getViewOnMapLinks() {
        List<Link> result = new ArrayList<>();
        // links is non-null for any page from fromJSON, since links() returns an empty list for a
        // missing array.
        for (Link link : links) {
            if (link.getKind() == Link.Kind.SHOW_ON_MAP) result.add(link);
        }
        return result;
    }

    public List<Link> getNonViewOnMapLinks() {
        // Copies links first so that removeAll leaves the page's own list unchanged; the remaining
        // links keep their original order.
        List<Link> result = new ArrayList<>(links);
        result.removeAll(getViewOnMapLinks());
        return result;
    }
}
