package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's location sharing: users (created with a password, or given one), their
 * photos, invites, friendships and last positions, all kept in memory. Calls authenticate with
 * the user's key and password.
 */
class Sharing {

    private final StandInServer server;

    Sharing(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/api/sharing/users", (path, query, ex) -> {
            JSONObject body = ex.json();
            JSONObject user = new JSONObject().put("key", UUID.randomUUID().toString()).put("full_name", body.getString("full_name"))
                    .put("password", body.optString("password", UUID.randomUUID().toString())).put("friends", new JSONArray());
            server.table("ls_users").put(user);
            return new JSONObject(user.toString());
        });
        server.route("GET", "/api/sharing/users/me", (path, query, ex) -> visible(me(ex)));
        server.route("PUT", "/api/sharing/users/me", (path, query, ex) -> visible(me(ex).put("full_name", ex.json().getString("full_name"))));
        server.route("DELETE", "/api/sharing/users/me", (path, query, ex) -> {
            JSONObject me = me(ex);
            for (JSONObject friend : friends(me)) unfriend(me, friend);
            remove(server.table("ls_users"), me);
            return StandInServer.ok();
        });
        server.route("POST", "/api/sharing/users/me/photo", (path, query, ex) -> {
            JSONObject me = me(ex).put("photo_url", "/static/photo-" + me(ex).getString("key") + ".png");
            return new JSONObject().put("photo_url", me.getString("photo_url"));
        });
        server.route("DELETE", "/api/sharing/users/me/photo", (path, query, ex) -> {
            me(ex).remove("photo_url");
            return StandInServer.ok();
        });
        server.route("POST", "/api/sharing/invites", (path, query, ex) -> {
            String key = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            JSONObject invite = new JSONObject().put("key", key).put("from", me(ex).getString("key"))
                    .put("share_url", "valrorio://meridian/sharing/locations/" + ex.json().getString("app_id") + "/invite/" + key);
            server.table("ls_invites").put(invite);
            return invite;
        });
        server.route("GET", "/api/sharing/invites", (path, query, ex) -> StandInServer.results(server.where("ls_invites", "from", me(ex).getString("key"))));
        server.route("DELETE", "/api/sharing/invites", (path, query, ex) -> {
            for (JSONObject invite : server.where("ls_invites", "from", me(ex).getString("key"))) remove(server.table("ls_invites"), invite);
            return StandInServer.ok();
        });
        server.route("POST", "/api/sharing/invites/([^/]+)/accept", (path, query, ex) -> {
            JSONObject me = me(ex);
            List<JSONObject> invites = server.where("ls_invites", "key", path.group(1));
            if (invites.isEmpty()) throw refused("INVITE_EXPIRED", "This invite has expired");
            JSONObject from = server.one("ls_users", "key", invites.get(0).getString("from"));
            if (from == me || friends(me).contains(from)) throw refused("ALREADY_FRIENDS", "You are already friends");
            me.getJSONArray("friends").put(from.getString("key"));
            from.getJSONArray("friends").put(me.getString("key"));
            return friend(from);
        });
        server.route("GET", "/api/sharing/friends", (path, query, ex) -> {
            List<JSONObject> friends = new ArrayList<>();
            for (JSONObject friend : friends(me(ex))) friends.add(friend(friend));
            return StandInServer.results(friends);
        });
        server.route("DELETE", "/api/sharing/friends/([^/]+)", (path, query, ex) -> {
            unfriend(me(ex), server.one("ls_users", "key", path.group(1)));
            return StandInServer.ok();
        });
        server.route("POST", "/api/sharing/location", (path, query, ex) -> {
            JSONObject body = ex.json(), me = me(ex);
            me.put("sharing", body.getBoolean("sharing"));
            if (body.getBoolean("sharing")) {
                me.put("location", new JSONObject().put("app_id", body.getString("app_id")).put("map_id", body.getString("map_id"))
                        .put("x", body.getDouble("x")).put("y", body.getDouble("y")).put("timestamp", System.currentTimeMillis()));
            }
            return StandInServer.ok();
        });
    }

    /** The user whose key and password the request carries; 401 otherwise. */
    private JSONObject me(StandInServer.Exchange ex) throws Exception {
        String header = ex.http.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6))).split(":", 2);
            for (JSONObject user : server.where("ls_users", "key", credentials[0])) {
                if (credentials.length == 2 && user.getString("password").equals(credentials[1])) return user;
            }
        }
        throw new StandInServer.HttpError(401, new JSONObject().put("detail", "Unknown user"));
    }

    private static JSONObject visible(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("friends");
        return copy;
    }

    /** A friend as the user sees them; a position taken before the server started is "now". */
    private static JSONObject friend(JSONObject user) throws JSONException {
        JSONObject friend = visible(user);
        JSONObject location = friend.optJSONObject("location");
        if (location != null && !location.has("timestamp")) location.put("timestamp", System.currentTimeMillis());
        return friend;
    }

    private List<JSONObject> friends(JSONObject user) throws JSONException {
        List<JSONObject> friends = new ArrayList<>();
        JSONArray keys = user.getJSONArray("friends");
        for (int i = 0; i < keys.length(); i++) friends.addAll(server.where("ls_users", "key", keys.getString(i)));
        return friends;
    }

    private static void unfriend(JSONObject a, JSONObject b) throws JSONException {
        removeValue(a.getJSONArray("friends"), b.getString("key"));
        removeValue(b.getJSONArray("friends"), a.getString("key"));
    }

    private static void removeValue(JSONArray array, Object value) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--) if (array.get(i).equals(value)) array.remove(i);
    }

    private static void remove(JSONArray array, JSONObject row) {
        for (int i = array.length() - 1; i >= 0; i--) if (array.opt(i) == row) array.remove(i);
    }

    private static StandInServer.HttpError refused(String code, String message) throws JSONException {
        return new StandInServer.HttpError(400, new JSONObject().put("non_field_error_codes", new JSONArray().put(code))
                .put("non_field_errors", new JSONArray().put(message)));
    }
}
