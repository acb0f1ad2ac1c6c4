/*
 * A static filter in front of android.util.Log. setLogLevel maps a name to a threshold held in one
 * shared static field, and each d/e/i/v/w call forwards to Log only when its own priority is at or
 * above that threshold.
 */
package co.midalor.util.logger;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log. Messages below the level set by RaveSettings.General.LogLevel
 * ("quiet", "error", "warn", "info", "verbose", "debug") are dropped.
 */
public class RaveLog {
    /**
     * Starts at Log.ERROR, so until setLogLevel runs only e calls print.
     */
    private static int level = Log.ERROR;

    public static void setLogLevel(String logLevel) {
        // Null, unknown names and "error" all land on the ERROR default. Lowercasing with
        // Locale.US keeps "INFO" matching "info" whatever the device locale.
        switch (logLevel == null ? "error" : logLevel.toLowerCase(Locale.US)) {
            case "quiet":
                // One above ASSERT (7), the highest Log priority, so with level 8 every check in
                // this class fails and nothing is logged.
                level = Log.ASSERT + 1;
                break;
            case "warn":
                level = Log.WARN;
                break;
            case "info":
                level = Log.INFO;
                break;
            case "verbose":
                // With VERBOSE (2) every check passes; with DEBUG (3) only v calls are dropped.
                level = Log.VERBOSE;
                break;
            case "debug":
                level = Log.DEBUG;
                break;
            default:
                level = Log.ERROR;
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (level <= Log.WARN) {
            Log.w(tag, msg, tr);
        }
    }
}
