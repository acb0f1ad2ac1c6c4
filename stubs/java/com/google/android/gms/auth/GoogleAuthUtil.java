// Stand-in for Google Sign-In / Play services (a sign-in service, not available here): the members the SDK's Google plugin calls.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /**
     * There is no Google account service here to issue OAuth tokens.
     */
    public static String getToken(Context context, Account account, String scope) throws IOException {
        throw new IOException("No Google account service to issue a token for " + scope);
    }
}
