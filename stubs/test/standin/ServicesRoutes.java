// Stand-in server routes of the game SDK's services: consent policies and consent reporting, the
// reporting (MTS) endpoints, interstitial scenarios, their transitions and the placement white list.
// What is published with PUT (policies, a scenario per placement, the white list) is what GET
// answers; what the game posts is kept under received("consent"), received("events") and
// received("transitions").
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesRoutes {
    private static final String POLICIES = "/consent-service/mobile/v2/appstore/[^/]+/bundleids/[^/]+/languages/[^/]+/countries/[^/]+/policies";
    private static final String SCENARIO = "/scenario/v2/scenario";
    private static final String WHITE_LIST = "/scenario/v1/scenario/gametoken/[^/]+/placements";

    private static final Map<String, String> published = new ConcurrentHashMap<>();

    public static void install(StandInServer server) {
        server.route("PUT", POLICIES, r -> publish("policies", r.body))
              .route("GET", POLICIES, r -> answer("policies"))
              .route("POST", "/consent-reporting/mobile/v1/[^/]+", r -> {
                  server.received("consent").add(r.body);
                  return new StandInServer.Reply(200, "{\"result\":\"ok\"}");
              })
              .route("POST", "/(telemetry|reporting|msgtracking|purchase)/.+", r -> {
                  Map<String, String> event = new LinkedHashMap<>();
                  event.put("path", r.path);
                  event.put("body", r.body);
                  server.received("events").add(event);
                  return new StandInServer.Reply(200, "{}");
              })
              .route("PUT", SCENARIO, r -> publish("scenario:" + r.query.get("placement"), r.body))
              .route("GET", SCENARIO, r -> answer("scenario:" + r.query.get("placement")))
              .route("POST", "/scenario/v1/transitions/([^/]+)", r -> {
                  server.received("transitions").add(r.group(1));
                  return new StandInServer.Reply(200, "{}");
              })
              .route("PUT", WHITE_LIST, r -> publish("whiteList", r.body))
              .route("GET", WHITE_LIST, r -> answer("whiteList"));
    }

    private static StandInServer.Reply publish(String key, String body) {
        published.put(key, body);
        return new StandInServer.Reply(204, null);
    }

    private static StandInServer.Reply answer(String key) {
        String body = published.get(key);
        return (body != null) ? new StandInServer.Reply(200, body) : new StandInServer.Reply(404, "{}");
    }
}
