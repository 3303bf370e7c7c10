package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's location content: apps (by id, by domain, and an organization's ordered by
 * distance), maps, placemarks, pages, events, facilities, the campaign reset and crash reports.
 */
class Content {

    private final StandInServer server;

    Content(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/apps/([^/]+)", (path, query, ex) -> app(server.one("apps", "id", path.group(1))));
        server.route("GET", "/api/apps", (path, query, ex) -> app(server.one("apps", "domain", query.get("domain"))));
        server.route("GET", "/api/organizations/([^/]+)/apps", (path, query, ex) -> {
            double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
            double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
            List<JSONObject> apps = new ArrayList<>();
            for (JSONObject row : server.where("apps", "organization_id", path.group(1))) {
                apps.add(app(row).put("distance", distance(lat, lon, row.getDouble("lat"), row.getDouble("lon"))));
            }
            apps.sort(Comparator.comparingDouble(app -> app.optDouble("distance")));
            return server.page(apps, query, ex);
        });
        server.route("GET", "/api/apps/([^/]+)/maps", (path, query, ex) -> StandInServer.results(server.where("maps", "app", path.group(1))));
        server.route("GET", "/api/apps/([^/]+)/maps/([^/]+)", (path, query, ex) -> server.one("maps", "app", path.group(1), "id", path.group(2)));
        server.route("GET", "/api/apps/([^/]+)/maps/([^/]+)/placemarks", (path, query, ex) -> StandInServer.results(server.where("placemarks", "app", path.group(1), "map", path.group(2))));
        server.route("GET", "/api/apps/([^/]+)/pages/([^/]+)", (path, query, ex) -> server.one("pages", "app", path.group(1), "id", path.group(2)));
        server.route("GET", "/api/apps/([^/]+)/pages", (path, query, ex) -> StandInServer.results(byIds("pages", path.group(1), query.get("ids"))));
        server.route("GET", "/api/apps/([^/]+)/placemarks", (path, query, ex) -> query.containsKey("ids")
                ? StandInServer.results(byIds("placemarks", path.group(1), query.get("ids")))
                : query.containsKey("q") ? StandInServer.results(named(server.where("placemarks", "app", path.group(1)), query.get("q")))
                : server.page(server.where("placemarks", "app", path.group(1), "category", query.get("category")), query, ex));
        server.route("GET", "/api/apps/([^/]+)/placemarks/([^/]+)", (path, query, ex) -> server.one("placemarks", "app", path.group(1), "id", path.group(2)));
        server.route("GET", "/api/apps/([^/]+)/events/([^/]+)", (path, query, ex) -> server.one("events", "app", path.group(1), "id", path.group(2)));
        server.route("GET", "/api/apps/([^/]+)/events", (path, query, ex) -> StandInServer.results(query.containsKey("name")
                ? server.where("events", "app", path.group(1), "name", query.get("name"))
                : server.where("events", "app", path.group(1), "placemark_id", query.get("placemark"))));
        server.route("POST", "/api/apps/([^/]+)/campaigns/reset", (path, query, ex) -> {
            server.one("apps", "id", path.group(1)).put("campaigns_reset_at", System.currentTimeMillis());
            return StandInServer.ok();
        });
        server.route("POST", "/api/2/apps/([^/]+)/crashes/?", (path, query, ex) -> {
            server.table("crashes").put(new JSONObject().put("app", path.group(1)).put("report", new String(ex.body, java.nio.charset.StandardCharsets.UTF_8)));
            return new JSONObject();
        });
        server.route("GET", "/api/apps/([^/]+)/facilities", (path, query, ex) -> StandInServer.results(server.where("facilities", "app", path.group(1))));
    }

    /** The app's rows with the given comma-separated ids, in that order; unknown ids are left out. */
    private List<JSONObject> byIds(String table, String app, String ids) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids.split(",")) rows.addAll(server.where(table, "app", app, "id", id));
        return rows;
    }

    /** The rows whose name contains the text, ignoring case. */
    static List<JSONObject> named(List<JSONObject> rows, String text) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.optString("name").toLowerCase().contains(text.toLowerCase())) found.add(row);
        }
        return found;
    }

    /** An app as served: its row with its organization, maps and facilities. */
    private JSONObject app(JSONObject row) throws Exception {
        JSONObject app = new JSONObject(row.toString());
        if (row.has("organization_id")) {
            app.put("organization", server.one("organizations", "id", row.getString("organization_id")));
        }
        app.put("maps", new JSONArray(server.where("maps", "app", row.getString("id"))));
        app.put("facilities", new JSONArray(server.where("facilities", "app", row.getString("id"))));
        return app;
    }

    /** Metres between two points on the Earth. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
