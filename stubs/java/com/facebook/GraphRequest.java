// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin
// and the game's MainActivity call.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no Graph API here: a request without a token fails as a login error; with the token of the
 * local account (FacebookActivity) "me" answers the fields asked for that it holds, and the friends
 * list is the account's friends (it has none) with their count as the summary.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;
    private final GraphJSONObjectCallback meCallback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback, GraphJSONObjectCallback meCallback) {
        this.accessToken = accessToken;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                GraphResponse error = new GraphResponse(
                        new FacebookRequestError(FacebookRequestError.Category.LOGIN_RECOVERABLE, "No access token"));
                if (meCallback != null) {
                    meCallback.onCompleted(null, error);
                } else {
                    callback.onCompleted(null, error);
                }
                return;
            }
            try {
                if (meCallback != null) {
                    JSONObject me = new JSONObject();
                    String fields = parameters.getString("fields", "id,name");
                    for (String field : fields.split(",")) {
                        if (FacebookActivity.ACCOUNT.has(field)) {
                            me.put(field, FacebookActivity.ACCOUNT.get(field));
                        }
                    }
                    meCallback.onCompleted(me, new GraphResponse(me));
                } else {
                    JSONArray friends = new JSONArray(FacebookActivity.FRIENDS.toString());
                    JSONObject page = new JSONObject().put("data", friends)
                            .put("summary", new JSONObject().put("total_count", friends.length()));
                    callback.onCompleted(friends, new GraphResponse(page));
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        });
    }
}
