// Stand-in for Google Sign-In's sign-in screen (a sign-in service, not available here). It holds one
// local account and signs it in: the sign-in request (GoogleSignIn.ACTION_SIGN_IN) is answered with
// that account, a new id token and, when the request names a server client id, a server auth code. It
// remembers which account each id token it issued belongs to, as Google answers a server that checks one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInActivity extends Activity {
    private static final String ACCOUNT_ID = Long.toString(100000000000000000L + (UUID.randomUUID().getLeastSignificantBits() >>> 8));
    private static final String ACCOUNT_EMAIL = "player@localhost";
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String idToken = UUID.randomUUID().toString();
        ISSUED.put(idToken, ACCOUNT_ID);
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID, ACCOUNT_ID).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
        if (getIntent().getBooleanExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, false)) {
            account.putExtra(GoogleSignIn.EXTRA_EMAIL, ACCOUNT_EMAIL);
        }
        if (getIntent().getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID) != null) {
            account.putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, UUID.randomUUID().toString());
        }
        setResult(RESULT_OK, account);
        finish();
    }

    /** The id of the account an id token was issued for, or null for a token this screen did not issue. */
    public static String accountOf(String idToken) {
        return idToken == null ? null : ISSUED.get(idToken);
    }
}
