// Stand-in server routes of the game SDK's core: the identity service's game tokens, the startup
// settings and the time server. A game token is issued once per bundle and game and kept; the
// requests are kept under received("gameTokens"). Startup settings published with PUT are what GET
// answers for that language, bundle and version. The time server answers HEAD with its Date header;
// the SDK names its host as a constant, so this JVM's https URLs for that host reach this server.
package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CoreRoutes {
    private static final String TIME_HOST = "time-cdn.example";
    private static final String STARTUP_SETTINGS = "/startup/settings/v1/[^/]+/[^/]+/[^/]+";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    public static void install(StandInServer server) throws IOException {
        URL https = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return u.getHost().equals(TIME_HOST) ? new URL(server.url() + u.getFile()).openConnection()
                            : new URL(https, u.toExternalForm()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM, whose server answers the same.
        }
        server.route("POST", "/identity/gameTokens", r -> {
            JSONObject request = new JSONObject(r.body);
            server.received("gameTokens").add(r.body);
            String key = request.optString("bundleExternalId") + "/" + request.optString("gameExternalId");
            String token = tokens.computeIfAbsent(key, k -> UUID.randomUUID().toString());
            return new StandInServer.Reply(200, new JSONObject().put("token", token).toString());
        })
              .route("PUT", STARTUP_SETTINGS, r -> {
                  settings.put(r.path, r.body);
                  return new StandInServer.Reply(204, null);
              })
              .route("GET", STARTUP_SETTINGS, r -> {
                  String body = settings.get(r.path);
                  return body != null ? new StandInServer.Reply(200, body) : new StandInServer.Reply(404, "{}");
              })
              .route("HEAD", "/", r -> {
                  SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                  format.setTimeZone(TimeZone.getTimeZone("GMT"));
                  return new StandInServer.Reply(200, null).header("Date", format.format(new Date()));
              });
    }
}
