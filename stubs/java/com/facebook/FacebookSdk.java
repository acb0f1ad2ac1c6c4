// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static String applicationId;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void sdkInitialize(Context context) {
        sdkInitialize(context, null);
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
