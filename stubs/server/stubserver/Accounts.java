package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The stand-in server's organization accounts: OAuth password and refresh grants for the app's
 * client, tokens kept in memory, and the user info of a bearer token.
 */
class Accounts {

    static final String CLIENT_ID = "meridian";
    /**
     * The stub only reports this lifetime to the client and never enforces it: tokens here stay
     * valid until expireTokens clears them. Under OAuth 2.0, expires_in is the access token's
     * lifetime in seconds, after which a server stops accepting it.
     */
    static final long EXPIRES_IN = 3600;

    private final StandInServer server;
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();

    Accounts(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/oauth/token", (path, query, ex) -> {
            if (!CLIENT_ID.equals(query.get("client_id"))) throw refused("invalid_client");
            JSONObject user;
            if ("password".equals(query.get("grant_type"))) {
                user = server.where("users", "username", query.getOrDefault("username", "")).stream()
                        .filter(u -> u.optString("password").equals(query.get("password"))).findFirst().orElse(null);
            } else if ("refresh_token".equals(query.get("grant_type"))) {
                user = refreshTokens.remove(query.getOrDefault("refresh_token", ""));
            } else {
                throw refused("unsupported_grant_type");
            }
            if (user == null) throw refused("invalid_grant");
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            accessTokens.put(access, user);
            refreshTokens.put(refresh, user);
            return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", EXPIRES_IN);
        });
        server.route("GET", "/api/userinfo", (path, query, ex) -> {
            JSONObject user = bearer(ex);
            JSONObject info = new JSONObject(user.toString());
            info.remove("password");
            return info;
        });
    }

    /** The user of the request's bearer token; 401 without a valid one. */
    JSONObject bearer(StandInServer.Exchange ex) throws Exception {
        String header = ex.http.getRequestHeaders().getFirst("Authorization");
        JSONObject user = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (user == null) throw new StandInServer.HttpError(401, new JSONObject().put("detail", "Not logged in"));
        return user;
    }

    /** Forgets the user's tokens, as when they expire on the server. */
    void expireTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    private static StandInServer.HttpError refused(String error) throws Exception {
        return new StandInServer.HttpError(400, new JSONObject().put("error", error));
    }
}
