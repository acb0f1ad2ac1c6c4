// Stand-in for Google Sign-In / Play services (a sign-in service, not available here): the members the SDK's Google plugin calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null, new ArrayList<>(), false);

    final String serverClientId;
    final String idTokenClientId;
    final List<Scope> scopes;
    final boolean email;

    private GoogleSignInOptions(String serverClientId, String idTokenClientId, List<Scope> scopes, boolean email) {
        this.serverClientId = serverClientId;
        this.idTokenClientId = idTokenClientId;
        this.scopes = scopes;
        this.email = email;
    }

    public static final class Builder {
        private String serverClientId;
        private String idTokenClientId;
        private final List<Scope> scopes;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            idTokenClientId = options.idTokenClientId;
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
        }

        /**
         * Stores any client id, even null or empty, and need not match requestIdToken's; Google
         * Sign-In rejects an empty id and two different server client ids.
         */
        public Builder requestServerAuthCode(String clientId) {
            serverClientId = clientId;
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, idTokenClientId, scopes, email);
        }
    }
}
