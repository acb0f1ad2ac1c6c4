// Stand-in server routes of the game SDK's services: consent policies and consent reporting, the
// reporting (MTS) endpoints, interstitial scenarios, their transitions and the placement white list.
// What is published with PUT (policies, a scenario per placement, the white list) is what GET
// answers; what the game posts is kept under received("consent"), received("events") and
// received("transitions"). Scenario images are drawn at the size their name asks for.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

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
              .route("GET", WHITE_LIST, r -> answer("whiteList"))
              .route("GET", "/scenario/images/([0-9]+)x([0-9]+)\\.png", r -> image(Integer.parseInt(r.group(1)), Integer.parseInt(r.group(2))));
    }

    /** A scenario image of the size its name asks for: one solid colour, as PNG. */
    private static StandInServer.Reply image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.Reply reply = new StandInServer.Reply(200, null).header("Content-Type", "image/png");
        reply.data = png.toByteArray();
        return reply;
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
