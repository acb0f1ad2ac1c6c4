/*
 * Wraps Firebase Crashlytics for log messages, exceptions, custom keys and the user id through one
 * object created when the class loads. Each forwarding method checks its arguments, calls
 * getFirebaseCrashlytics, and catches IllegalStateException, which its warnings treat as
 * Crashlytics not being initialized, logging a warning instead of throwing. recordCustomException
 * builds an exception from a name and a reason, but only in the "prod" environment.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class bfgCrashlytics {

    private static final String TAG = bfgCrashlytics.class.getSimpleName();

    @Deprecated
    public static bfgCrashlytics sharedInstance() {
        return getInstance();
    }

    public static bfgCrashlytics getInstance() {
        return instance;
    }

    /**
     * Created when the class is initialized, so getInstance and sharedInstance return this same
     * object.
     */
    private static bfgCrashlytics instance = new bfgCrashlytics();

    /**
     * When non-null it is used in place of the library lookup; otherwise each call asks
     * FirebaseCrashlytics.getInstance() again without storing the result.
     */
    FirebaseCrashlytics firebaseCrashlytics = null;

    private FirebaseCrashlytics getFirebaseCrashlytics() {
        if (firebaseCrashlytics != null) {
            return firebaseCrashlytics;
        }

        return FirebaseCrashlytics.getInstance();
    }

    public void log(String message) {
        // Returns early when bfgAssert.nullParameter reports the argument, before anything is
        // logged or sent.
        if (bfgAssert.nullParameter(message, "message")) {
            return;
        }

        try {
            bfgLog.debug(TAG, String.format("Log message: '%s'", message));
            getFirebaseCrashlytics().log(message);
        } catch (IllegalStateException e) {
            Log.w(TAG, "FirebaseCrashlytics is not initialized, cannot log message: " + message);
        }
    }

    public void recordException(Exception ex) {
        if (bfgAssert.nullParameter(ex, "exception")) {
            return;
        }

        try {
            getFirebaseCrashlytics().recordException(ex);
        } catch (IllegalStateException e) {
            Log.w(TAG, "FirebaseCrashlytics is not initialized, cannot record exception: " + ex.getMessage());
        }
    }

    public void recordCustomException(String exceptionName, String reason) {
        // The constant-first equals also gives false for a null environment, so nothing is
        // recorded outside "prod".
        if ("prod".equals(bfgReporting.sharedInstance().getMTSEnvironment())) {
            // The name becomes the exception message and the reason goes into the cause; for
            // reason "timeout" in "prod" the cause message is "timeout\nEnvironment - prod\nBuild
            // type - release\n".
            recordException(new Exception(exceptionName, new Throwable(getFullMessage(reason))));
        }
    }

    private String getFullMessage(String reason) {
        return reason + "\n" +
                "Environment - " + bfgReporting.sharedInstance().getMTSEnvironment() + "\n" +
                "Build type - release\n";
    }

    public void setCustomKey(String key, Object value) {

        if (bfgAssert.nullParameter(key, "key")) {
            return;
        }

        if (bfgAssert.nullParameter(value, "value")) {
            return;
        }

        // The null check above lets an empty key through, and canSetCustomKey then rejects it with
        // an error log.
        if (canSetCustomKey(key)) {
            try {

                // Each boxed type is unboxed to the matching Crashlytics overload; other types
                // such as Short or Character fall through to toString, so Short 5 is sent as "5".
                if (value instanceof Boolean) {
                    getFirebaseCrashlytics().setCustomKey(key, (boolean) value);
                } else if (value instanceof Double) {
                    getFirebaseCrashlytics().setCustomKey(key, (double) value);
                } else if (value instanceof Float) {
                    getFirebaseCrashlytics().setCustomKey(key, (float) value);
                } else if (value instanceof Integer) {
                    getFirebaseCrashlytics().setCustomKey(key, (int) value);
                } else if (value instanceof Long) {
                    getFirebaseCrashlytics().setCustomKey(key, (long) value);
                } else if (value instanceof String) {
                    getFirebaseCrashlytics().setCustomKey(key, (String) value);
                } else {
                    // The key/value parameter is not one if the supported types. Ensure that a string
                    // version of value is passed to Crashlytics
                    getFirebaseCrashlytics().setCustomKey(key, value.toString());
                }
            } catch (IllegalStateException e) {
                Log.w(TAG,
                        String.format("FirebaseCrashlytics is not initialized, cannot set custom key/value: %s/'%s'", key, value.toString()));
            }
        }
    }

    /**
     * @deprecated Use {@link #setCustomKey(String, Object)} instead.
     */
    @Deprecated
    public void setString(String key, String value) {
        setCustomKey(key, value);
    }

    /**
     * @deprecated Use {@link #setCustomKey(String, Object)} instead.
     */
    @Deprecated
    public void setBoolean(String key, boolean value) {
        setCustomKey(key, value);
    }

    /**
     * @deprecated Use {@link #setCustomKey(String, Object)} instead.
     */
    @Deprecated
    public void setFloat(String key, float value) {
        setCustomKey(key, value);
    }

    /**
     * @deprecated Use {@link #setCustomKey(String, Object)} instead.
     */
    @Deprecated
    public void setInt(String key, int value) {
        setCustomKey(key, value);
    }

    /**
     * @deprecated Use {@link #setCustomKey(String, Object)} instead.
     */
    @Deprecated
    public void setDouble(String key, double value) {
        setCustomKey(key, value);
    }

    /**
     * Forwards with no argument check and no catch, so an IllegalStateException from Crashlytics
     * reaches the caller.
     */
    public void setUserId(String identifier) {
        getFirebaseCrashlytics().setUserId(identifier);
    }

    private boolean canSetCustomKey(String key) {
        if (bfgTextUtils.isEmpty(key)) {
            bfgLog.e(TAG, "Key value required in order to set key/value pair");
            return false;
        }

        return true;
    }
}
