// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The current token is the one the last login (or setCurrentAccessToken) gave; trackers hear of
 * each change.
 */
public final class AccessToken {
    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;
    private final String userId;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Collection<String> expiredPermissions, Object accessTokenSource,
            Date expirationTime, Date lastRefreshTime, Date dataAccessExpirationTime) {
        this.token = accessToken;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        List<AccessTokenTracker> listeners;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
            listeners = new ArrayList<>(trackers);
        }
        for (AccessTokenTracker tracker : listeners) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public static boolean isDataAccessActive() {
        return getCurrentAccessToken() != null;
    }
}
