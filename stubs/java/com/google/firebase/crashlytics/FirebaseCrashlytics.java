// Stand-in for Firebase Crashlytics (FirebaseCrashlytics): no crash service here, so what the game
// records (log lines, custom keys, user id, non-fatal exceptions) goes to the device log, tag
// "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "user id: " + identifier);
    }

    public void setCustomKey(String key, boolean value) {
        setKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        setKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        setKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        setKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        setKey(key, value);
    }

    public void setCustomKey(String key, String value) {
        setKey(key, value);
    }

    private void setKey(String key, Object value) {
        Log.i(TAG, "key " + key + " = " + value);
    }
}
