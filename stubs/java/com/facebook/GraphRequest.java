// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

/**
 * There is no Graph API here: a request without a token fails as a login error; with a token the
 * friends list is that of the stand-in account, which has none.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                callback.onCompleted(null, new GraphResponse(
                        new FacebookRequestError(FacebookRequestError.Category.LOGIN_RECOVERABLE, "No access token")));
            } else {
                callback.onCompleted(new JSONArray(), new GraphResponse(null));
            }
        });
    }
}
