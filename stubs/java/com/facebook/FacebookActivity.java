// Stand-in for the Facebook SDK's login screen (a sign-in service, not available here). It holds one
// local account and signs it in: the login request (LoginManager.ACTION_LOGIN) is answered with a new
// access token for that account. It remembers which account each token it issued belongs to, as
// Facebook answers a server that checks a token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FacebookActivity extends Activity {
    static final JSONObject ACCOUNT = new JSONObject();
    static final JSONArray FRIENDS = new JSONArray();
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    static {
        try {
            ACCOUNT.put("id", Long.toString(100000000000000L + (UUID.randomUUID().getLeastSignificantBits() >>> 24)))
                    .put("name", "Local Player").put("email", "player@localhost");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = UUID.randomUUID().toString();
        ISSUED.put(token, ACCOUNT.optString("id"));
        setResult(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
                .putExtra(LoginManager.EXTRA_USER_ID, ACCOUNT.optString("id")));
        finish();
    }

    /** The id of the account a token was issued for, or null for a token this screen did not issue. */
    public static String accountOf(String token) {
        return token == null ? null : ISSUED.get(token);
    }
}
