package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's search over a location's placemarks, pages, events, tags and tag labels,
 * and its asset tags, whose positions move on each time they are asked for.
 */
class Search {

    private static final Pattern TAG_QUERY = Pattern.compile("tag_ids:\\(([^)]*)\\) AND kind=assetbeacon");

    private final StandInServer server;

    Search(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/apps/([^/]+)/search", (path, query, ex) -> search(path.group(1), query, ex));
        server.route("GET", "/api/apps/([^/]+)/tags/([^/]+)", (path, query, ex) -> tag(server.one("tags", "app", path.group(1), "mac", path.group(2))));
        server.route("GET", "/api/tags", (path, query, ex) -> {
            List<JSONObject> tags = new ArrayList<>();
            for (JSONObject row : server.where("tags", "app", query.get("app"), "map_id", query.get("map"))) {
                row.put("x", (row.getDouble("x") + 10) % 600);
                tags.add(tag(row));
            }
            return StandInServer.results(tags);
        });
    }

    /** A tag with the names of its map and building. */
    private JSONObject tag(JSONObject row) throws Exception {
        JSONObject map = server.one("maps", "app", row.getString("app"), "id", row.getString("map_id"));
        return new JSONObject(row.toString()).put("map_name", map.getString("name")).put("group_name", map.getString("group_name"));
    }

    private JSONObject search(String app, Map<String, String> query, StandInServer.Exchange ex) throws Exception {
        String q = query.getOrDefault("q", "");
        List<JSONObject> hits = new ArrayList<>();
        Matcher tagQuery = TAG_QUERY.matcher(q);
        if (tagQuery.matches()) {
            for (JSONObject tag : server.where("tags", "app", app)) {
                if (tag.getJSONArray("labels").toString().contains("\"" + tagQuery.group(1) + "\"")) hits.add(tagLink(tag));
            }
            return server.page(hits, query, ex);
        }
        List<String> facilityCategories = new ArrayList<>();
        for (JSONObject facility : server.where("facilities", "app", app)) facilityCategories.add(facility.getString("category"));
        for (JSONObject placemark : server.where("placemarks", "app", app)) {
            if (matches(q, placemark.optString("name"), "placemark", placemark.optString("type_name"))) {
                hits.add(new JSONObject().put("kind", "placemark").put("id", placemark.getString("id")).put("name", placemark.getString("name"))
                        .put("type", placemark.getString("type")).put("type_name", placemark.optString("type_name"))
                        .put("is_facility", facilityCategories.contains(placemark.optString("category"))));
            }
        }
        for (JSONObject page : server.where("pages", "app", app)) {
            if (matches(q, page.optString("name"), "page", page.optString("type"))) {
                hits.add(new JSONObject().put("kind", "page").put("id", page.getString("id")).put("name", page.getString("name")).put("type", page.getString("type")));
            }
        }
        for (JSONObject event : server.where("events", "app", app)) {
            if (matches(q, event.optString("name"), "event", "")) {
                hits.add(new JSONObject().put("kind", "event").put("id", event.getString("id")).put("name", event.getString("name")));
            }
        }
        for (JSONObject tag : server.where("tags", "app", app)) {
            if (matches(q, tag.optString("name"), "assetbeacon", "tag")) hits.add(tagLink(tag));
        }
        for (JSONObject label : server.where("tag_labels", "app", app)) {
            if (matches(q, label.optString("name"), "beacontag", "tag")) {
                hits.add(new JSONObject().put("kind", "beacontag").put("id", label.getString("id")).put("name", label.getString("name")));
            }
        }
        if (query.containsKey("is_facility")) {
            boolean facility = Boolean.parseBoolean(query.get("is_facility"));
            hits.removeIf(hit -> hit.optBoolean("is_facility") != facility);
        }
        if (Boolean.parseBoolean(query.get("aggregate"))) hits = aggregate(hits);
        return server.page(hits, query, ex);
    }

    private static JSONObject tagLink(JSONObject tag) throws JSONException {
        return new JSONObject().put("kind", "assetbeacon").put("mac", tag.getString("mac")).put("name", tag.getString("name"));
    }

    /** Whether the query (its words, ignoring case) is in the name, the kind or the type. */
    private static boolean matches(String q, String name, String kind, String type) {
        String text = (name + " " + kind + " " + type).toLowerCase();
        for (String word : q.toLowerCase().trim().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    /** Facilities of one type, when several match, as one hit grouped by type. */
    private static List<JSONObject> aggregate(List<JSONObject> hits) throws JSONException {
        Map<String, List<JSONObject>> byType = new LinkedHashMap<>();
        for (JSONObject hit : hits) {
            String key = hit.optBoolean("is_facility") ? hit.getString("type") : hit.getString("kind") + hit.optString("id") + hit.optString("mac");
            byType.computeIfAbsent(key, k -> new ArrayList<>()).add(hit);
        }
        List<JSONObject> aggregated = new ArrayList<>();
        for (List<JSONObject> group : byType.values()) {
            JSONObject first = group.get(0);
            if (group.size() > 1) {
                first = new JSONObject(first.toString()).put("grouped_by", "type").put("name", first.getString("type_name"));
            }
            aggregated.add(first);
        }
        return aggregated;
    }
}
