// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin
// and the game's MainActivity call.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final FacebookRequestError error;
    private final JSONObject json;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
        this.json = null;
    }

    GraphResponse(JSONObject json) {
        this.error = null;
        this.json = json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
