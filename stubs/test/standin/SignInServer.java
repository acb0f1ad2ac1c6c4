// Stand-in for the sign-in server the login screens talk to (co.midalor.bigfishscenepack.susi.SusiAPI):
// POST /sallig/signin and /sallig/forgotpass (form fields) and /api/rave/newsletter/status (JSON), answered
// from the accounts it holds, on the one StandInServer.
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    public static class Account {
        public final String email;
        public final String password;
        public final String username;
        public final String token = UUID.randomUUID().toString();

        Account(String email, String password, String username) {
            this.email = email;
            this.password = password;
            this.username = username;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Newsletter choice by hmid, as last sent. */
    public final Map<String, Boolean> newsletter = new ConcurrentHashMap<>();

    private SignInServer() {
    }

    public static SignInServer install(StandInServer server) {
        SignInServer signIn = new SignInServer();
        server.route("POST", "/sallig/signin", request -> signIn.signIn(request.form()));
        server.route("POST", "/sallig/forgotpass", request -> {
            Map<String, String> form = request.form();
            server.received("forgotpass").add(form.get("email_forgot"));
            return signIn.forgotPassword(form);
        });
        server.route("POST", "/api/rave/newsletter/status", request -> signIn.newsletter(new JSONObject(request.body)));
        return signIn;
    }

    public Account addAccount(String email, String password, String username) {
        Account account = new Account(email, password, username);
        accounts.put(email.toLowerCase(), account);
        return account;
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    public Account accountForToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private StandInServer.Reply signIn(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        Account account = account(form.get("email_login"));
        if (!"login".equals(form.get("action"))) {
            reply.put("success", false);
        } else if (account == null) {
            reply.put("success", false).put("email_login", message("No account uses this email address."));
        } else if (!account.password.equals(form.get("pass"))) {
            reply.put("success", false).put("pass", message("The password is wrong."));
        } else {
            reply.put("success", true).put("username", account.username).put("useremail", account.email)
                    .put("redirect", "").put("usertoken", account.token);
        }
        return new StandInServer.Reply(200, reply.toString());
    }

    private StandInServer.Reply forgotPassword(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        if ("forgot_pass".equals(form.get("action")) && account(form.get("email_forgot")) != null) {
            reply.put("success", true);
        } else {
            reply.put("success", false).put("forgotPassword", message("No account uses this email address."));
        }
        return new StandInServer.Reply(200, reply.toString());
    }

    private StandInServer.Reply newsletter(JSONObject request) throws Exception {
        String hmid = request.optString("hmid", "");
        boolean known = !hmid.isEmpty() && request.has("subscribe");
        if (known) {
            newsletter.put(hmid, request.getBoolean("subscribe"));
        }
        return new StandInServer.Reply(200, new JSONObject().put("success", known).toString());
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("msg", text);
    }
}
