// Stand-in for Firebase Analytics (FirebaseAnalytics): there is no analytics service here; it keeps
// whether collection is enabled and logs each change, tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;
    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.i(TAG, "analytics collection " + (mCollectionEnabled ? "enabled" : "disabled"));
    }
}
