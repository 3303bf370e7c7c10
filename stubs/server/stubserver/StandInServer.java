package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the backend, which can't be had: a small working replacement on the JDK's HTTP
 * server. It serves every endpoint that the request classes call, computing each answer from one
 * data file (stubs/server/data.json) and from the request. URLs in the data that start with "/"
 * are made absolute with the server's own address.
 */
public class StandInServer {

    public static final String DATA_FILE = "stubs/server/data.json";

    interface Route {
        Object handle(Matcher path, Map<String, String> query, Exchange exchange) throws Exception;
    }

    /** A request as a route sees it: its body and headers. */
    static class Exchange {
        final HttpExchange http;
        final byte[] body;

        Exchange(HttpExchange http, byte[] body) {
            this.http = http;
            this.body = body;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** Ends a request with an HTTP error and a JSON body. */
    static class HttpError extends Exception {
        final int status;
        final JSONObject body;

        HttpError(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        static HttpError notFound() throws JSONException {
            return new HttpError(404, new JSONObject().put("detail", "Not found"));
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final byte[] placeholderPng;
    private final Accounts accounts = new Accounts(this);
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastAnswered;

    private StandInServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x3F7FBF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholderPng = png.toByteArray();
        new Content(this).register();
        new Directions(this).register();
        new Search(this).register();
        accounts.register();
        new Sharing(this).register();
    }

    /** Starts a server on a free loopback port with the given data file. */
    public static StandInServer start(String dataFile) throws IOException, JSONException {
        StandInServer server = new StandInServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        server.server.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data the answers are computed from; tests may change it. */
    public JSONObject data() {
        return data;
    }

    /** Makes every organization token invalid, as when a session expires on the server. */
    public void expireTokens() {
        accounts.expireTokens();
    }

    void route(String method, String pathPattern, Route route) {
        routes.put(method + " " + pathPattern, route);
    }

    /** Whether a request is being answered, or one was within the given time. */
    public boolean busyWithin(long millis) {
        return inFlight.get() > 0 || System.currentTimeMillis() - lastAnswered < millis;
    }

    private void serve(HttpExchange http) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(http);
        } finally {
            lastAnswered = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange http) throws IOException {
        try (InputStream in = http.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = http.getRequestURI().getPath();
            if (path.startsWith("/static/")) {
                send(http, 200, "image/png", placeholderPng);
                return;
            }
            Map<String, String> query = parseQuery(http.getRequestURI().getRawQuery());
            if ("application/x-www-form-urlencoded".equals(contentType(http))) {
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            for (Map.Entry<String, Route> entry : routes.entrySet()) {
                String[] key = entry.getKey().split(" ", 2);
                Matcher matcher = Pattern.compile(key[1]).matcher(path);
                if (key[0].equals(http.getRequestMethod()) && matcher.matches()) {
                    Object answer;
                    synchronized (data) {
                        answer = entry.getValue().handle(matcher, query, new Exchange(http, body));
                    }
                    sendJSON(http, 200, absolute(answer));
                    return;
                }
            }
            throw HttpError.notFound();
        } catch (HttpError e) {
            sendJSON(http, e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            sendJSON(http, 500, "{\"detail\": \"" + e + "\"}");
        }
    }

    private static String contentType(HttpExchange http) {
        String type = http.getRequestHeaders().getFirst("Content-Type");
        return type != null ? type.split(";")[0].trim() : null;
    }

    private void sendJSON(HttpExchange http, int status, Object json) throws IOException {
        send(http, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange http, int status, String type, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** A copy of the answer in which every "...url", "image" or "link" value that starts with "/" is absolute. */
    private Object absolute(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value, copy = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = source.get(key);
                boolean urlKey = key.toLowerCase().endsWith("url") || key.equals("image") || key.equals("link");
                copy.put(key, urlKey && item instanceof String && ((String) item).startsWith("/") ? getUrl() + item : absolute(item));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) copy.put(absolute(source.get(i)));
            return copy;
        }
        return value;
    }

    // Helpers for the routes

    JSONArray table(String name) throws JSONException {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    /** The rows of a table whose fields have the given values. */
    List<JSONObject> where(String table, String... fieldValues) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = table(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            boolean match = true;
            for (int f = 0; f < fieldValues.length; f += 2) {
                match &= fieldValues[f + 1].equals(row.optString(fieldValues[f], null));
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    JSONObject one(String table, String... fieldValues) throws Exception {
        List<JSONObject> rows = where(table, fieldValues);
        if (rows.isEmpty()) throw HttpError.notFound();
        return rows.get(0);
    }

    /** One page of the rows, with the URL of the next page when there is one. */
    JSONObject page(List<?> rows, Map<String, String> query, Exchange exchange) throws JSONException {
        int size = Integer.parseInt(query.getOrDefault("page_size", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) results.put(rows.get(i));
        JSONObject answer = new JSONObject().put("results", results);
        if (page * size < rows.size()) {
            Map<String, String> next = new HashMap<>(query);
            next.put("page", String.valueOf(page + 1));
            StringBuilder url = new StringBuilder(getUrl()).append(exchange.http.getRequestURI().getPath()).append('?');
            for (Map.Entry<String, String> e : next.entrySet()) {
                url.append(java.net.URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            answer.put("next", url.substring(0, url.length() - 1));
        }
        return answer;
    }

    static JSONObject results(List<?> rows) throws JSONException {
        return new JSONObject().put("results", new JSONArray(rows));
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }
}
