// Stand-in for the outside servers the program talks to (the social API, the sign-in server, reporting,
// consent, game token, startup settings, time, ...): ONE small HTTP server on 127.0.0.1 and a free port.
// Each area adds its routes; they keep what clients send in memory and answer from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one JDK HttpServer whose single root context sends every exchange to serve, which reads the
 * method, decoded query, headers and UTF-8 body into a Request, then tries routes in the order
 * they were added and lets the first whose method (or "*") and whole-path regex both match build
 * the Reply. Without a match the reply is a 404 JSON error; any exception from parsing or a
 * handler becomes a 500 whose message is the exception text. Content-Type is always set to JSON
 * first, so a route header can override it, and HEAD or empty replies send no body.
 */
public class StandInServer {
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final String body;
        public Matcher match;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String group(int i) {
            return match.group(i);
        }

        /** The body as form fields (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return parseQuery(body);
        }
    }

    public static class Reply {
        public final int status;
        public final String body;
        /** A binary body (an image); when set it is sent instead of body. */
        public byte[] data;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private static StandInServer shared;

    private final HttpServer http;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    /** What clients sent, by kind (e.g. "events", "users"); areas keep their own records here. */
    public final Map<String, List<Object>> received = new ConcurrentHashMap<>();

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized StandInServer get() throws IOException {
        if (shared == null) {
            shared = new StandInServer();
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds a route: method ("GET", ... or "*") and a regular expression for the whole path. */
    public StandInServer route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    public List<Object> received(String kind) {
        return received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(rawQuery), exchange.getRequestHeaders(), read(exchange.getRequestBody()));
            reply = new Reply(404, "{\"error\":{\"code\":404,\"message\":\"no route for " + request.path + "\"}}");
            for (Route route : routes) {
                Matcher m = route.path.matcher(request.path);
                if ((route.method.equals("*") || route.method.equals(request.method)) && m.matches()) {
                    request.match = m;
                    reply = route.handler.handle(request);
                    break;
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
        byte[] bytes = reply.data != null ? reply.data : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
