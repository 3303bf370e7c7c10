package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's route finder: a straight walk on one map, or a walk to the nearest
 * elevator (or stairs, unless the route must be accessible), a ride to the destination's level
 * and a walk from there. Map units are half metres.
 */
class Directions {

    private final StandInServer server;

    Directions(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/api/apps/([^/]+)/directions", (path, query, ex) -> route(path.group(1), ex.json()));
    }

    private JSONObject route(String app, JSONObject request) throws Exception {
        JSONObject source = place(app, request.getJSONObject("source"), null);
        JSONObject destination = place(app, request.getJSONObject("destination"), source);
        boolean accessible = "accessible".equals(request.optString("transport"));
        JSONArray steps = new JSONArray();
        if (source.getString("map").equals(destination.getString("map"))) {
            steps.put(walk(source, destination));
        } else {
            JSONObject from = connector(app, source, accessible);
            JSONObject to = connector(app, destination, accessible);
            if (from == null || to == null) throw StandInServer.HttpError.notFound();
            JSONObject map = server.one("maps", "app", app, "id", destination.getString("map"));
            steps.put(walk(source, from));
            steps.put(step(to.getString("map"), "Take the " + from.getString("type") + " to " + map.getString("name"),
                    to.getDouble("x"), to.getDouble("y"), to.getDouble("x"), to.getDouble("y")));
            steps.put(walk(to, destination));
        }
        return new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("steps", steps)));
    }

    /** A placemark by id, the nearest placemark of a type, or a point, as {map, x, y, name, type}. */
    private JSONObject place(String app, JSONObject endpoint, JSONObject near) throws Exception {
        if (endpoint.has("placemark_id")) {
            return server.one("placemarks", "app", app, "id", endpoint.getString("placemark_id"));
        }
        if (endpoint.has("placemark_type")) {
            JSONObject nearest = nearest(server.where("placemarks", "app", app, "type", endpoint.getString("placemark_type")), near);
            if (nearest == null) throw StandInServer.HttpError.notFound();
            return nearest;
        }
        return new JSONObject().put("map", endpoint.getString("map_id")).put("x", endpoint.getDouble("x"))
                .put("y", endpoint.getDouble("y")).put("name", "your destination").put("type", "point");
    }

    private JSONObject connector(String app, JSONObject near, boolean accessible) throws JSONException {
        List<JSONObject> connectors = server.where("placemarks", "app", app, "map", near.getString("map"), "type", "elevator");
        if (!accessible) connectors.addAll(server.where("placemarks", "app", app, "map", near.getString("map"), "type", "stairs"));
        return nearest(connectors, near);
    }

    /** The candidate nearest to a place, those on its map first. */
    private static JSONObject nearest(List<JSONObject> candidates, JSONObject near) throws JSONException {
        JSONObject best = null;
        double bestScore = Double.MAX_VALUE;
        for (JSONObject candidate : candidates) {
            double score = near == null ? 0 : candidate.getString("map").equals(near.getString("map"))
                    ? distance(candidate, near) : 1e9 + distance(candidate, near);
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static double distance(JSONObject a, JSONObject b) throws JSONException {
        return Math.hypot(a.getDouble("x") - b.getDouble("x"), a.getDouble("y") - b.getDouble("y"));
    }

    private static JSONObject walk(JSONObject from, JSONObject to) throws JSONException {
        long metres = Math.round(distance(from, to) / 2);
        return step(from.getString("map"), "Walk " + metres + " m to " + to.getString("name"),
                from.getDouble("x"), from.getDouble("y"), to.getDouble("x"), to.getDouble("y"));
    }

    private static JSONObject step(String map, String description, double x1, double y1, double x2, double y2) throws JSONException {
        return new JSONObject().put("map_id", map).put("description", description)
                .put("path", new JSONArray().put(x1).put(y1).put(x2).put(y2));
    }
}
