// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

public abstract class AccessTokenTracker {
    private boolean tracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public boolean isTracking() {
        return tracking;
    }

    public void startTracking() {
        synchronized (AccessToken.class) {
            if (!tracking) {
                AccessToken.trackers.add(this);
                tracking = true;
            }
        }
    }
}
