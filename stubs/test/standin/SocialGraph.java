// Stand-in for the social SDK's server API, second part (see SocialApi): friend lists and friend
// requests, followers, contacts, leaderboards and scores, gift types, gifts and gift requests, app
// data keys and recommended applications, kept in memory per user and answered from them.
package standin;

import static standin.SocialApi.body;
import static standin.SocialApi.data;
import static standin.SocialApi.error;
import static standin.SocialApi.list;
import static standin.SocialApi.publicUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialGraph {
    /** A gift or a gift request: who sent it to whom, of which type. */
    static class Gift {
        final String uuid = UUID.randomUUID().toString().replace("-", "");
        final String from;
        final String to;
        final String type;

        Gift(String from, String to, String type) {
            this.from = from;
            this.to = to;
            this.type = type;
        }
    }

    private final SocialApi api;
    /** "uuid/list" -> friends */
    final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    /** "list" -> [from, to] pending requests */
    final Map<String, List<String[]>> friendRequests = new ConcurrentHashMap<>();
    final Map<String, String[]> friendTokens = new ConcurrentHashMap<>();
    /** "uuid/list" -> followed users */
    final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    /** uuid -> contact uuid -> the source it came from */
    final Map<String, Map<String, String>> contacts = new ConcurrentHashMap<>();
    /** leaderboard key -> {key, name, is_asc} */
    public final Map<String, JSONObject> leaderboards = new ConcurrentHashMap<>();
    /** leaderboard key -> uuid -> best score */
    public final Map<String, Map<String, Integer>> scores = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> giftTypes = new ConcurrentHashMap<>();
    final List<Gift> gifts = new CopyOnWriteArrayList<>();
    final List<Gift> giftRequests = new CopyOnWriteArrayList<>();
    /** uuid -> {selected, rejected, unresolved, available} */
    final Map<String, JSONObject> saveKeys = new ConcurrentHashMap<>();
    final List<JSONObject> applications = new CopyOnWriteArrayList<>();

    private SocialGraph(SocialApi api) {
        this.api = api;
    }

    static void install(StandInServer server, SocialApi api) {
        SocialGraph graph = new SocialGraph(api);
        api.graph = graph;
        graph.friendRoutes();
        graph.leaderboardRoutes();
        graph.giftRoutes();
        graph.saveKeyRoutes();
        api.meRoute("GET", "/(?:me/)?applications/recommended", (r, me) -> data(new JSONObject()
                .put("applications", new JSONArray(graph.applications))));
    }

    public void addLeaderboard(String key, String name, boolean ascending) throws JSONException {
        leaderboards.put(key, new JSONObject().put("key", key).put("name", name).put("is_asc", ascending)
                .put("version", 1).put("latest_version", 1));
    }

    public void addApplication(String name) throws JSONException {
        applications.add(new JSONObject().put("name", name).put("resources", new JSONObject()));
    }

    public void addGiftType(String key, String name) throws JSONException {
        giftTypes.put(key, new JSONObject().put("key", key).put("uuid", UUID.randomUUID().toString().replace("-", ""))
                .put("name", name).put("can_gift", true).put("can_request", true));
    }

    private JSONArray users(Iterable<String> uuids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String uuid : uuids) {
            JSONObject user = api.user(uuid);
            if (user != null) {
                list.put(publicUser(user).put("sources", new JSONArray().put("rave")));
            }
        }
        return list;
    }

    private Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    private Map<String, String> contacts(String me) {
        return contacts.computeIfAbsent(me, k -> new ConcurrentHashMap<>());
    }

    private void befriend(String list, String a, String b) {
        set(friends, a + "/" + list).add(b);
        set(friends, b + "/" + list).add(a);
    }

    private void friendRoutes() {
        api.meRoute("GET", "/me/friends/([^/]+)/contacts", (r, me) ->
                data(new JSONObject().put("users", users(set(friends, me + "/" + r.group(1))))));
        api.meRoute("DELETE", "/me/friends/([^/]+)/contacts/([^/]+)", (r, me) -> {
            set(friends, me + "/" + r.group(1)).remove(r.group(2));
            set(friends, r.group(2) + "/" + r.group(1)).remove(me);
            return data(new JSONObject());
        });
        api.meRoute("POST", "/me/friends/([^/]+)/requests", (r, me) -> {
            String to = body(r).getString("friend_uuid");
            if (api.user(to) == null) {
                return error(404, "No such user");
            }
            friendRequests.computeIfAbsent(r.group(1), k -> new CopyOnWriteArrayList<>()).add(new String[] {me, to});
            return data(new JSONObject());
        });
        api.meRoute("GET", "/me/friends/([^/]+)/requests/(sent|received)", (r, me) -> {
            boolean sent = r.group(2).equals("sent");
            JSONArray list = new JSONArray();
            for (String[] request : friendRequests.getOrDefault(r.group(1), List.of())) {
                if (request[sent ? 0 : 1].equals(me)) {
                    list.put(new JSONObject().put("user", publicUser(api.user(request[sent ? 1 : 0])))
                            .put("ts", "2026-01-01T00:00:00Z"));
                }
            }
            return data(new JSONObject().put("requests", list));
        });
        api.meRoute("*", "/me/friends/([^/]+)/requests/(sent|received)/([^/]+)", (r, me) -> {
            boolean sent = r.group(2).equals("sent");
            String[] pair = sent ? new String[] {me, r.group(3)} : new String[] {r.group(3), me};
            boolean removed = friendRequests.getOrDefault(r.group(1), new ArrayList<>())
                    .removeIf(q -> q[0].equals(pair[0]) && q[1].equals(pair[1]));
            if (!removed) {
                return error(404, "No such friend request");
            }
            if (!sent && r.method.equals("PUT")) {
                befriend(r.group(1), pair[0], pair[1]);
            }
            return data(new JSONObject());
        });
        api.meRoute("POST", "/me/friends/([^/]+)/requests/token", (r, me) -> {
            String token = UUID.randomUUID().toString();
            friendTokens.put(token, new String[] {r.group(1), me});
            return data(new JSONObject().put("token", token));
        });
        api.meRoute("POST", "/me/friends/requests/([^/]+)/claim", (r, me) -> {
            String[] token = friendTokens.remove(r.group(1));
            if (token == null) {
                return error(404, "No such token");
            }
            befriend(token[0], token[1], me);
            return data(new JSONObject());
        });
        api.meRoute("POST", "/me/contact_lists/sync/external/([^/]+)", (r, me) -> {
            JSONObject request = body(r);
            JSONArray emails = request.optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                for (JSONObject user : api.users.values()) {
                    if (emails.getString(i).equalsIgnoreCase(user.optString("email")) && !user.getString("uuid").equals(me)) {
                        for (Object list : list(request.getJSONArray("list_names"))) {
                            set(following, me + "/" + list).add(user.getString("uuid"));
                        }
                    }
                }
            }
            return data(new JSONObject());
        });
        api.meRoute("GET", "/me/(followers|following)/([^/]+)/contacts", (r, me) -> {
            Set<String> found = new LinkedHashSet<>();
            if (r.group(1).equals("following")) {
                found.addAll(set(following, me + "/" + r.group(2)));
            } else {
                for (Map.Entry<String, Set<String>> e : following.entrySet()) {
                    if (e.getKey().endsWith("/" + r.group(2)) && e.getValue().contains(me)) {
                        found.add(e.getKey().substring(0, e.getKey().indexOf('/')));
                    }
                }
            }
            return data(new JSONObject().put("users", users(found)));
        });
        api.meRoute("POST", "/me/following/([^/]+)", (r, me) -> {
            JSONArray uuids = body(r).getJSONArray("followed_uuids");
            JSONArray unknown = new JSONArray();
            for (Object uuid : list(uuids)) {
                if (api.user((String) uuid) == null) {
                    unknown.put(uuid);
                } else {
                    set(following, me + "/" + r.group(1)).add((String) uuid);
                }
            }
            JSONObject reply = new JSONObject();
            if (unknown.length() > 0) {
                reply.put("warnings", new JSONObject().put("404", new JSONObject().put("message", "No such user").put("", unknown)));
            }
            return data(reply);
        });
        api.meRoute("DELETE", "/me/following/([^/]+)/contacts/([^/]+)", (r, me) -> {
            set(following, me + "/" + r.group(1)).remove(r.group(2));
            return data(new JSONObject());
        });
        api.meRoute("GET", "/me/contacts", (r, me) -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> contact : contacts(me).entrySet()) {
                list.put(new JSONObject().put("user", publicUser(api.user(contact.getKey())))
                        .put("source", new JSONArray().put(contact.getValue())));
            }
            return data(new JSONObject().put("contacts", list));
        });
        api.meRoute("POST", "/me/contacts", (r, me) -> {
            JSONObject request = body(r);
            String field = request.has("emails") ? "email" : "username";
            for (Object value : list(request.getJSONArray(field + "s"))) {
                for (JSONObject user : api.users.values()) {
                    if (((String) value).equalsIgnoreCase(user.optString(field)) && !user.getString("uuid").equals(me)) {
                        contacts(me).put(user.getString("uuid"), "rave");
                    }
                }
            }
            return data(new JSONObject());
        });
        api.meRoute("GET", "/me/contacts/facebook", (r, me) -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> contact : contacts(me).entrySet()) {
                if (contact.getValue().equals("facebook")) {
                    list.put(new JSONObject().put("user", publicUser(api.user(contact.getKey()))).put("source", "facebook"));
                }
            }
            return data(new JSONObject().put("contacts", list));
        });
        api.meRoute("POST", "/me/contacts/(facebook|google_id)", (r, me) -> {
            String provider = r.group(1);
            String account = api.user(me).optString(provider.equals("facebook") ? "fb_uid" : "google_uid", null);
            if (account == null) {
                return error(404, "No " + provider + " account connected");
            }
            Map<String, String> connected = api.connections.getOrDefault(provider, Map.of());
            for (String friend : api.providerFriends.getOrDefault(account, Set.of())) {
                if (connected.containsKey(friend)) {
                    contacts(me).put(connected.get(friend), provider);
                }
            }
            return data(new JSONObject());
        });
        api.meRoute("DELETE", "/me/contacts/([^/]+)", (r, me) -> {
            contacts(me).remove(r.group(1));
            return data(new JSONObject());
        });
    }

    /** The scores of a leaderboard, best first, with positions; only those of the user and their friends when asked. */
    private List<JSONObject> ranking(String key, String me, boolean friendsOnly) throws JSONException {
        boolean asc = leaderboards.get(key).optBoolean("is_asc");
        Set<String> circle = new LinkedHashSet<>();
        circle.add(me);
        for (Map.Entry<String, Set<String>> e : friends.entrySet()) {
            if (e.getKey().startsWith(me + "/")) {
                circle.addAll(e.getValue());
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(scores.getOrDefault(key, Map.of()).entrySet());
        entries.removeIf(e -> friendsOnly && !circle.contains(e.getKey()));
        Comparator<Map.Entry<String, Integer>> order = Map.Entry.comparingByValue();
        entries.sort(asc ? order : order.reversed());
        List<JSONObject> ranked = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            JSONObject user = api.user(e.getKey());
            ranked.add(new JSONObject().put("user_uuid", e.getKey()).put("user_display_name", user.optString("display_name"))
                    .put("user_profile_image_url", user.optString("profile_image_url")).put("score", e.getValue())
                    .put("position", ranked.size() + 1));
        }
        return ranked;
    }

    private JSONObject leaderboard(String key, String me) throws JSONException {
        JSONObject board = new JSONObject(leaderboards.get(key).toString());
        for (boolean friendsOnly : new boolean[] {false, true}) {
            for (JSONObject score : ranking(key, me, friendsOnly)) {
                if (score.getString("user_uuid").equals(me)) {
                    board.put(friendsOnly ? "contacts_position" : "global_position", score.getInt("position"));
                    board.put("high_score", score.getInt("score"));
                }
            }
        }
        return board;
    }

    private void leaderboardRoutes() {
        api.meRoute("GET", "/me/application/leaderboards", (r, me) -> {
            JSONArray list = new JSONArray();
            for (String key : leaderboards.keySet()) {
                list.put(leaderboard(key, me));
            }
            return data(new JSONObject().put("leaderboards", list));
        });
        api.meRoute("GET", "/me/application/leaderboards/([^/]+)", (r, me) -> leaderboards.containsKey(r.group(1))
                ? data(new JSONObject().put("leaderboard", leaderboard(r.group(1), me))) : error(404, "No such leaderboard"));
        api.meRoute("GET", "/me/application/leaderboards/([^/]+)/scores", (r, me) -> {
            if (!leaderboards.containsKey(r.group(1))) {
                return error(404, "No such leaderboard");
            }
            List<JSONObject> ranked = ranking(r.group(1), me, "true".equals(r.query.get("friends")));
            int size = Integer.parseInt(r.query.getOrDefault("page_size", "25"));
            int from = (Integer.parseInt(r.query.getOrDefault("page", "1")) - 1) * size;
            if (r.query.containsKey("adjacent")) {
                int adjacent = Integer.parseInt(r.query.get("adjacent"));
                String who = r.query.getOrDefault("user_uuid", me);
                int at = 0;
                while (at < ranked.size() && !ranked.get(at).getString("user_uuid").equals(who)) {
                    at++;
                }
                from = Math.max(0, at - adjacent);
                size = 2 * adjacent + 1;
            }
            return data(new JSONObject().put("scores",
                    new JSONArray(ranked.subList(Math.min(from, ranked.size()), Math.min(from + size, ranked.size())))));
        });
        api.meRoute("POST", "/me/application/leaderboards/([^/]+)/scores", (r, me) -> {
            if (!leaderboards.containsKey(r.group(1))) {
                return error(404, "No such leaderboard");
            }
            int score = body(r).getJSONObject("leaderboard").getInt("score");
            boolean asc = leaderboards.get(r.group(1)).optBoolean("is_asc");
            scores.computeIfAbsent(r.group(1), k -> new ConcurrentHashMap<>())
                    .merge(me, score, (a, b) -> asc ? Math.min(a, b) : Math.max(a, b));
            return data(new JSONObject());
        });
    }

    private JSONArray giftList(List<Gift> from, String me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Gift gift : from) {
            if (gift.to.equals(me)) {
                list.put(new JSONObject().put("uuid", gift.uuid).put("gift_type_key", gift.type)
                        .put("sender", publicUser(api.user(gift.from))));
            }
        }
        return list;
    }

    private StandInServer.Reply give(StandInServer.Request r, String me, List<Gift> into) throws JSONException {
        JSONObject request = body(r);
        String type = request.optString("gift_type_key", null);
        for (JSONObject giftType : giftTypes.values()) {
            if (giftType.getString("uuid").equals(request.optString("gift_type_id"))) {
                type = giftType.getString("key");
            }
        }
        if (type == null || !giftTypes.containsKey(type)) {
            return error(404, "No such gift type");
        }
        JSONArray succeeded = new JSONArray();
        JSONArray failed = new JSONArray();
        for (Object to : list(request.getJSONArray("user_uuids"))) {
            if (api.user((String) to) == null) {
                failed.put(new JSONObject().put("uuid", to).put("msg", "No such user"));
            } else {
                into.add(new Gift(me, (String) to, type));
                succeeded.put(to);
            }
        }
        return data(new JSONObject().put("succeeded", succeeded).put("failed", failed));
    }

    private Gift take(List<Gift> from, String uuid, String me) {
        for (Gift gift : from) {
            if (gift.uuid.equals(uuid) && gift.to.equals(me)) {
                from.remove(gift);
                return gift;
            }
        }
        return null;
    }

    private void giftRoutes() {
        api.meRoute("GET", "/applications/[^/]+/gift_types", (r, me) ->
                data(new JSONObject().put("gift_types", new JSONArray(giftTypes.values()))));
        api.meRoute("GET", "/me/gifts", (r, me) -> data(new JSONObject().put("gifts", giftList(gifts, me))));
        api.meRoute("GET", "/me/requests", (r, me) -> data(new JSONObject().put("requests", giftList(giftRequests, me))));
        api.meRoute("POST", "/me/gifts", (r, me) -> give(r, me, gifts));
        api.meRoute("POST", "/me/requests", (r, me) -> give(r, me, giftRequests));
        api.meRoute("*", "/me/gifts/([^/]+)", (r, me) -> take(gifts, r.group(1), me) != null ? data(new JSONObject())
                : error(404, "No such gift"));
        api.meRoute("*", "/me/requests/([^/]+)", (r, me) -> {
            Gift request = take(giftRequests, r.group(1), me);
            if (request == null) {
                return error(404, "No such gift request");
            }
            if (r.method.equals("PUT") && body(r).optBoolean("add_gifts")) {
                gifts.add(new Gift(me, request.from, request.type));
            }
            return data(new JSONObject());
        });
    }

    private JSONObject keys(String me) throws JSONException {
        if (!saveKeys.containsKey(me)) {
            saveKeys.put(me, new JSONObject().put("selected", JSONObject.NULL).put("rejected", new JSONArray())
                    .put("unresolved", new JSONArray()).put("available", new JSONArray()));
        }
        return saveKeys.get(me);
    }

    private static void remove(JSONArray array, Object value) throws JSONException {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.get(i).equals(value)) {
                array.remove(i);
            }
        }
    }

    private void saveKeyRoutes() {
        api.meRoute("GET", "/me/application/save_keys", (r, me) -> {
            JSONObject keys = keys(me);
            return data(new JSONObject().put("selected", keys.get("selected")).put("rejected", keys.get("rejected"))
                    .put("unresolved", keys.get("unresolved")));
        });
        api.meRoute("GET", "/me/application/save_keys/available", (r, me) ->
                data(new JSONObject().put("uuids", keys(me).get("available"))));
        api.meRoute("POST", "/me/application/save_keys", (r, me) -> {
            keys(me).getJSONArray("available").put(body(r).getString("uuid"));
            return data(new JSONObject());
        });
        api.meRoute("PUT", "/me/application/save_keys/unresolve", (r, me) -> {
            JSONObject keys = keys(me);
            for (Object key : list(body(r).getJSONArray("app_data_keys"))) {
                if (key.equals(keys.get("selected"))) {
                    keys.put("selected", JSONObject.NULL);
                }
                remove(keys.getJSONArray("rejected"), key);
                keys.getJSONArray("unresolved").put(key);
            }
            return data(new JSONObject());
        });
        api.meRoute("PUT", "/me/application/save_keys/([^/]+)", (r, me) -> {
            JSONObject keys = keys(me);
            String key = r.group(1);
            if (!list(keys.getJSONArray("available")).contains(key)) {
                return error(404, "No such key");
            }
            if (!keys.isNull("selected")) {
                keys.getJSONArray("rejected").put(keys.get("selected"));
            }
            remove(keys.getJSONArray("rejected"), key);
            remove(keys.getJSONArray("unresolved"), key);
            keys.put("selected", key);
            return data(new JSONObject());
        });
        api.meRoute("DELETE", "/me/application/save_keys/([^/]+)", (r, me) -> {
            JSONObject keys = keys(me);
            for (String list : new String[] {"available", "rejected", "unresolved"}) {
                remove(keys.getJSONArray(list), r.group(1));
            }
            if (r.group(1).equals(keys.opt("selected"))) {
                keys.put("selected", JSONObject.NULL);
            }
            return data(new JSONObject());
        });
        api.meRoute("GET", "/users/([^/]+)/save_key", (r, me) -> {
            Object selected = keys(r.group(1)).get("selected");
            return selected == JSONObject.NULL ? error(404, "No key selected") : data(new JSONObject().put("uuid", selected));
        });
        api.meRoute("POST", "/application/users/save_keys", (r, me) -> {
            JSONArray sets = new JSONArray();
            for (Object uuid : list(body(r).getJSONArray("user_uuids"))) {
                Object selected = keys((String) uuid).get("selected");
                if (selected != JSONObject.NULL) {
                    sets.put(new JSONObject().put("user_uuid", uuid).put("app_data_key_uuid", selected));
                }
            }
            return data(new JSONObject().put("key_sets", sets));
        });
    }
}
