// Stand-in for the social SDK's server API (co.midalor.sdk: ServerURL + "/v5" + path, replies
// {"data":{..}} or {"error":{"code","message"}}): users, sessions (Sid header), devices, third-party
// connections keyed by provider, passwords, metadata, blocked users, access tokens and two-factor
// provisioning, kept in memory and answered from them. SocialGraph adds the lists between users.
// The email plugin's tokens (third-party source "telvator") are checked against the SignInServer's accounts,
// a Facebook or Google token with the login screen stand-in that issued it (FacebookActivity,
// GoogleSignInActivity).
package standin;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SocialApi {
    static final String V5 = "/v5";
    /** The third-party source whose accounts the sign-in server (SignInServer) holds. */
    static final String SIGN_IN_SOURCE = "telvator";
    private static final String PROVIDERS = "(facebook|google_id|third_party)";
    private static final Map<String, String> PROVIDER_UID = Map.of("facebook", "fb_uid", "google_id", "google_uid");

    public final SignInServer signIn;
    /** The friends each Facebook or Google account has there, by account id. */
    public final Map<String, Set<String>> providerFriends = new ConcurrentHashMap<>();
    /** Users by uuid, with the fields the client reads. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** provider -> external id -> uuid */
    final Map<String, Map<String, String>> connections = new ConcurrentHashMap<>();
    final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    final Map<String, String> metadata = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, String> images = new ConcurrentHashMap<>();
    final Map<String, String> totpSecrets = new ConcurrentHashMap<>();
    final Map<String, List<String>> backupCodes = new ConcurrentHashMap<>();
    public SocialGraph graph;
    private final StandInServer server;

    private SocialApi(StandInServer server, SignInServer signIn) {
        this.server = server;
        this.signIn = signIn;
    }

    private static SocialApi shared;

    /** The social API (with its sign-in server) on the one StandInServer, installed on first use. */
    public static synchronized SocialApi get() throws IOException {
        if (shared == null) {
            StandInServer server = StandInServer.get();
            shared = new SocialApi(server, SignInServer.install(server));
            shared.routes();
            SocialGraph.install(server, shared);
        }
        return shared;
    }

    /** Ends every session, as the server does when they expire. */
    public void expireSessions() {
        sessions.clear();
    }

    /** The one-time code an authenticator app shows for a secret (a stand-in for the time-based code). */
    public static String otpCode(String secret) {
        // The code comes only from the secret's String hashCode, so a secret always gives the same
        // six digits, unlike a TOTP code (RFC 6238), which changes every time step; adding 1000000
        // and dropping the first digit pads with zeros, so a remainder of 42 becomes 1000042 and
        // then "000042".
        return Integer.toString(Math.floorMod(secret.hashCode(), 1000000) + 1000000).substring(1);
    }

    static StandInServer.Reply data(JSONObject data) throws JSONException {
        return new StandInServer.Reply(200, new JSONObject().put("data", data).toString());
    }

    static StandInServer.Reply error(int code, String message) throws JSONException {
        return new StandInServer.Reply(200, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)).toString());
    }

    static JSONObject body(StandInServer.Request r) throws JSONException {
        return r.body == null || r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
    }

    /** The user of the request's session, or null. */
    String me(StandInServer.Request r) {
        String sid = r.header("Sid");
        return sid == null ? null : sessions.get(sid);
    }

    interface MeHandler {
        StandInServer.Reply handle(StandInServer.Request r, String me) throws Exception;
    }

    static List<Object> list(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /** A route that needs a session: without one it answers error 205 (invalid session). */
    void meRoute(String method, String path, MeHandler handler) {
        server.route(method, V5 + path, r -> {
            String me = me(r);
            return me == null ? error(205, "Invalid session") : handler.handle(r, me);
        });
    }

    JSONObject user(String uuid) {
        return users.get(uuid);
    }

    static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String key : new String[] {"uuid", "username", "display_name", "name", "profile_image_url"}) {
            copy.putOpt(key, user.opt(key));
        }
        return copy;
    }

    private JSONObject newUser(String uuid) throws JSONException {
        JSONObject user = new JSONObject().put("uuid", uuid != null ? uuid : UUID.randomUUID().toString().replace("-", ""))
                .put("state", "anonymous").put("username_state", "anonymous").put("is_confirmed", false)
                .put("has_otp", false).put("created_at", "2026-01-01T00:00:00Z").put("updated_at", "2026-01-01T00:00:00Z");
        users.put(user.getString("uuid"), user);
        return user;
    }

    private String session(String uuid, JSONObject request) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, uuid);
        JSONObject device = request.optJSONObject("device");
        if (device != null) {
            devices.computeIfAbsent(uuid, k -> new HashSet<>()).add(device.optString("identifier"));
        }
        return sid;
    }

    private String byField(String field, String value) throws JSONException {
        for (JSONObject user : users.values()) {
            if (value != null && value.equalsIgnoreCase(user.optString(field, null))) {
                return user.getString("uuid");
            }
        }
        return null;
    }

    /** A provider's external id for the auth object the client sends, or null when the token is not good. */
    private String externalId(String key, JSONObject auth) throws JSONException {
        if (SIGN_IN_SOURCE.equals(key)) {
            SignInServer.Account account = signIn.accountForToken(auth.optString("usertoken"));
            return account == null || !account.email.equalsIgnoreCase(auth.optString("email")) ? null : account.email;
        }
        return "facebook".equals(key) ? FacebookActivity.accountOf(auth.optString("token", null))
                : GoogleSignInActivity.accountOf(auth.optString("id_token", null));
    }

    private void connect(String provider, String external, String uuid) throws JSONException {
        connections.computeIfAbsent(provider, k -> new ConcurrentHashMap<>()).put(external, uuid);
        JSONObject user = user(uuid);
        user.put(uidField(provider), external);
        SignInServer.Account account = SIGN_IN_SOURCE.equals(provider) ? signIn.account(external) : null;
        if (account != null) {
            user.put("email", account.email).put("display_name", account.username);
        }
        if (!"authenticated".equals(user.optString("state"))) {
            user.put("state", "authenticated");
        }
    }

    private static String uidField(String provider) {
        return PROVIDER_UID.getOrDefault(provider, "third_party_id");
    }

    private JSONObject connectState(String provider, String uuid) throws JSONException {
        String uid = user(uuid).optString(uidField(provider), null);
        boolean connected = uid != null && uuid.equals(connections.getOrDefault(provider, Map.of()).get(uid));
        String key = PROVIDER_UID.containsKey(provider) ? provider.replace("_id", "") : provider;
        return new JSONObject().put("user", user(uuid)).put(key, new JSONObject().put("connected", connected));
    }

    private static String provider(StandInServer.Request r, JSONObject body, int group) {
        String key = r.group(group);
        return "third_party".equals(key) ? body.optString("source", r.query.get("source")) : key;
    }

    private JSONObject authOf(JSONObject body, String provider) {
        JSONObject auth = body.optJSONObject(provider);
        return auth != null ? auth : new JSONObject();
    }

    private void routes() {
        server.route("GET", V5 + "/applications/[^/]+/config", r -> data(new JSONObject()));
        server.route("POST", V5 + "/auth/register", r -> {
            JSONObject request = body(r).getJSONObject("user");
            String email = request.optString("email", null);
            if (email != null && byField("email", email) != null) {
                return error(409, "Email already in use");
            }
            JSONObject user = newUser(request.optString("uuid", null));
            for (String key : new String[] {"username", "display_name", "email", "name", "gender", "birthdate"}) {
                user.putOpt(key, request.opt(key));
            }
            if (request.has("password")) {
                passwords.put(user.getString("uuid"), request.getString("password"));
                user.put("state", "authenticated");
            }
            return data(user);
        });
        server.route("POST", V5 + "/auth/sessions", r -> {
            JSONObject request = body(r);
            JSONObject who = request.getJSONObject("user");
            String uuid = who.has("uuid") ? who.getString("uuid") : byField("username", who.optString("username"));
            if (uuid == null || !users.containsKey(uuid)) {
                return error(404, "No such user");
            }
            return checkOtp(uuid, request) ? data(new JSONObject().put("sid", session(uuid, request)))
                    : error(207, "Two-factor code required");
        });
        server.route("POST", V5 + "/auth/sessions/password", r -> {
            JSONObject request = body(r);
            JSONObject who = request.getJSONObject("user");
            String uuid = byField("email", who.optString("email"));
            if (uuid == null || !who.optString("password").equals(passwords.get(uuid))) {
                return error(401, "Wrong email or password");
            }
            return checkOtp(uuid, request) ? data(new JSONObject().put("sid", session(uuid, request)))
                    : error(207, "Two-factor code required");
        });
        server.route("POST", V5 + "/auth/sessions/password/forgot", r -> {
            String email = body(r).getJSONObject("user").optString("email");
            if (byField("email", email) == null) {
                return error(404, "No user with this email");
            }
            server.received("passwordResets").add(email);
            return data(new JSONObject());
        });
        server.route("POST", V5 + "/auth/sessions/" + PROVIDERS, r -> {
            JSONObject request = body(r);
            String provider = provider(r, request, 1);
            String external = externalId(provider, authOf(request, provider));
            String uuid = external == null ? null : connections.getOrDefault(provider, Map.of()).get(external);
            if (uuid == null) {
                return error(404, "No user connected to this " + provider + " account");
            }
            return checkOtp(uuid, request) ? data(new JSONObject().put("sid", session(uuid, request)))
                    : error(207, "Two-factor code required");
        });
        server.route("POST", V5 + "/auth/register/" + PROVIDERS, r -> {
            JSONObject request = body(r);
            String provider = provider(r, request, 1);
            String external = externalId(provider, authOf(request, provider));
            if (external == null) {
                return error(401, "The " + provider + " token is not valid");
            }
            if (connections.getOrDefault(provider, Map.of()).containsKey(external)) {
                return error(409, "This " + provider + " account is in use");
            }
            JSONObject user = newUser(null);
            connect(provider, external, user.getString("uuid"));
            return data(new JSONObject().put("user", user));
        });
        meRoute("DELETE", "/auth/sessions", (r, me) -> {
            sessions.remove(r.header("Sid"));
            return data(new JSONObject());
        });
        server.route("POST", V5 + "/auth/email/confirm", r -> {
            JSONObject user = user(body(r).getJSONObject("user").optString("uuid"));
            if (user == null) {
                return error(404, "No such user");
            }
            user.put("is_confirmed", true);
            return data(new JSONObject());
        });
        server.route("GET", V5 + "/([^/]+)/email/verify", r -> {
            boolean exists = SIGN_IN_SOURCE.equals(r.group(1)) ? signIn.account(r.query.get("email")) != null
                    : byField("email", r.query.get("email")) != null;
            return data(new JSONObject().put("exists", exists).put("has_password", exists));
        });
        meRoute("GET", "/me", (r, me) -> data(new JSONObject().put("user", user(me))));
        meRoute("PUT", "/me", (r, me) -> {
            JSONObject changes = body(r).getJSONObject("user");
            JSONObject user = user(me);
            for (String key : changes.keySet()) {
                user.put(key, changes.get(key));
            }
            if (changes.has("email") || changes.has("username")) {
                user.put("state", "personalized");
            }
            return data(new JSONObject().put("user", user).put("pending_fields", new JSONArray()));
        });
        meRoute("POST", "/me/profile_image", (r, me) -> {
            images.put(me, r.body);
            user(me).put("profile_image_url", server.url() + V5 + "/images/" + me + ".jpg");
            return data(new JSONObject().put("user", user(me)));
        });
        server.route("GET", V5 + "/images/(\\w+)\\.jpg", r -> new StandInServer.Reply(images.containsKey(r.group(1)) ? 200 : 404,
                images.get(r.group(1))).header("Content-Type", "image/jpeg"));
        meRoute("PUT", "/me/password", (r, me) -> {
            JSONObject change = body(r).getJSONObject("user");
            if (passwords.containsKey(me) && !passwords.get(me).equals(change.optString("password"))) {
                return error(401, "Wrong password");
            }
            passwords.put(me, change.getString("new_password"));
            return data(user(me));
        });
        meRoute("POST", "/me/device", (r, me) -> {
            devices.computeIfAbsent(me, k -> new HashSet<>()).add(body(r).getJSONObject("device").getString("identifier"));
            return data(new JSONObject());
        });
        meRoute("POST", "/me/merge", (r, me) -> {
            JSONObject request = body(r);
            String key = request.keys().next();
            String other;
            if ("rave".equals(key)) {
                other = request.getJSONObject("rave").getJSONObject("user").getString("uuid");
            } else if ("password".equals(key)) {
                JSONObject auth = request.getJSONObject("password");
                other = byField("email", auth.optString("email"));
                if (other != null && !auth.optString("password").equals(passwords.get(other))) {
                    other = null;
                }
            } else {
                String external = externalId(key, request.getJSONObject(key));
                other = external == null ? null : connections.getOrDefault(key, Map.of()).get(external);
            }
            if (other == null || !users.containsKey(other)) {
                return error(404, "No account to merge with");
            }
            String target = other;
            for (Map<String, String> byId : connections.values()) {
                byId.replaceAll((id, uuid) -> uuid.equals(me) ? target : uuid);
            }
            devices.computeIfAbsent(other, k -> new HashSet<>()).addAll(devices.getOrDefault(me, Set.of()));
            return data(new JSONObject().put("user", new JSONObject().put("uuid", other)));
        });
        meRoute("GET", "/me/" + PROVIDERS, (r, me) -> data(connectState(provider(r, new JSONObject(), 1), me)));
        meRoute("POST", "/me/" + PROVIDERS, (r, me) -> {
            JSONObject request = body(r);
            String provider = provider(r, request, 1);
            String external = externalId(provider, authOf(request, provider));
            if (external == null) {
                return error(401, "The " + provider + " token is not valid");
            }
            String owner = connections.getOrDefault(provider, Map.of()).get(external);
            String mine = user(me).optString(uidField(provider), null);
            if (mine != null && !mine.equals(external)) {
                return error(445, "Another " + provider + " account is connected to this user");
            }
            if (owner != null && !owner.equals(me) && !request.optBoolean("force")) {
                return error(443, "This " + provider + " account is connected to another user");
            }
            connect(provider, external, me);
            return data(connectState(provider, me));
        });
        meRoute("DELETE", "/me/" + PROVIDERS, (r, me) -> {
            String provider = provider(r, new JSONObject(), 1);
            Object uid = user(me).remove(uidField(provider));
            connections.getOrDefault(provider, new ConcurrentHashMap<>()).remove(String.valueOf(uid));
            return data(connectState(provider, me));
        });
        meRoute("POST", "/users/external_auth", (r, me) -> {
            JSONObject request = body(r);
            String provider = null;
            for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                provider = key.equals("app") ? provider : key;
            }
            String external = externalId(provider, authOf(request, provider));
            String owner = external == null ? null : connections.getOrDefault(provider, Map.of()).get(external);
            return owner == null ? error(404, "No user has this account") : data(new JSONObject().put("user", publicUser(user(owner))));
        });
        meRoute("GET", "/me(?:/application)?/identities", (r, me) -> data(new JSONObject().put("identities", new JSONArray().put(me))));
        meRoute("GET", "/me/(?:application|applications/[^/]+)/users/random", (r, me) -> {
            JSONArray others = new JSONArray();
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "10"));
            for (JSONObject user : users.values()) {
                if (others.length() < limit && !user.getString("uuid").equals(me)) {
                    others.put(publicUser(user));
                }
            }
            return data(new JSONObject().put("users", others));
        });
        meRoute("GET", "/users", (r, me) -> {
            JSONArray found = new JSONArray();
            for (JSONObject user : users.values()) {
                for (Map.Entry<String, String> q : r.query.entrySet()) {
                    if (q.getValue().equalsIgnoreCase(user.optString(q.getKey(), null))) {
                        found.put(publicUser(user));
                    }
                }
            }
            return data(new JSONObject().put("users", found));
        });
        meRoute("GET", "/users/([^/]+)", (r, me) -> {
            JSONObject user = user(r.group(1));
            return user == null ? error(404, "No such user") : data(new JSONObject().put("user", publicUser(user)));
        });
        meRoute("GET", "/me/blocked", (r, me) -> {
            JSONArray list = new JSONArray();
            for (String uuid : blocked.getOrDefault(me, Set.of())) {
                list.put(publicUser(user(uuid)));
            }
            return data(new JSONObject().put("users", list));
        });
        meRoute("POST", "/me/blocked", (r, me) -> {
            String uuid = body(r).getString("blocked_uuid");
            if (!users.containsKey(uuid)) {
                return error(404, "No such user");
            }
            blocked.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(uuid);
            return data(new JSONObject());
        });
        meRoute("DELETE", "/me/blocked/([^/]+)", (r, me) -> {
            blocked.getOrDefault(me, new HashSet<>()).remove(r.group(1));
            return data(new JSONObject());
        });
        meRoute("POST", "/me/report_user", (r, me) -> {
            server.received("reports").add(body(r).put("reporter", me).toString());
            return data(new JSONObject());
        });
        meRoute("GET", "/me/metadata", (r, me) -> data(new JSONObject().put("custom_metadata", metadata.getOrDefault(me, ""))));
        meRoute("POST", "/me/metadata", (r, me) -> {
            metadata.put(me, body(r).getString("custom_metadata"));
            return data(new JSONObject());
        });
        meRoute("GET", "/me/token", (r, me) -> {
            String token = UUID.randomUUID().toString();
            tokens.put(token, me);
            return data(new JSONObject().put("token", token));
        });
        meRoute("GET", "/me/token/([^/]+)", (r, me) -> data(new JSONObject()
                .put("is_valid", me.equals(tokens.get(r.group(1)))).put("expires", "2099-01-01T00:00:00Z")));
        meRoute("GET", "/me/totp/provisioning", (r, me) -> {
            String secret = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            return data(new JSONObject().put("secret", secret)
                    .put("provisioning_uri", "otpauth://totp/" + me + "?secret=" + secret));
        });
        meRoute("POST", "/me/totp/provisioning", (r, me) -> {
            JSONObject request = body(r);
            totpSecrets.put(me, request.getString("secret"));
            if (!request.optString("code").equals(otpCode(totpSecrets.get(me)))) {
                totpSecrets.remove(me);
                return error(401, "Wrong code");
            }
            List<String> codes = new ArrayList<>(List.of(UUID.randomUUID().toString().substring(0, 8)));
            backupCodes.put(me, codes);
            user(me).put("has_otp", true);
            return data(new JSONObject().put("backup_codes", new JSONArray(codes)));
        });
        meRoute("DELETE", "/me/totp", (r, me) -> {
            boolean ok = totpSecrets.containsKey(me) && (r.query.getOrDefault("otp_code", "").equals(otpCode(totpSecrets.get(me)))
                    || backupCodes.getOrDefault(me, List.of()).contains(r.query.get("backup_code")));
            if (!ok) {
                return error(401, "Wrong code");
            }
            totpSecrets.remove(me);
            user(me).put("has_otp", false);
            return data(new JSONObject());
        });
    }

    private boolean checkOtp(String uuid, JSONObject request) throws JSONException {
        return !totpSecrets.containsKey(uuid) || request.optString("otp_code").equals(otpCode(totpSecrets.get(uuid)));
    }
}
