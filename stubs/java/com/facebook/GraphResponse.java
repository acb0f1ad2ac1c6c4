// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

public final class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
