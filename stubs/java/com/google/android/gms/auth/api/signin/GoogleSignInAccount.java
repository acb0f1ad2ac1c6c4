// Stand-in for Google Sign-In / Play services (a sign-in service, not available here): the members the SDK's Google plugin calls.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String email, String idToken, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
