package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

public class GGTextUtils {
    private static final int CHUNK = 4000;

    /** Logs a long text in pieces that the log does not cut. */
    public static void print(String tag, String name, String text) {
        for (int i = 0; i < text.length(); i += CHUNK) {
            RaveLog.d(tag, name + ": " + text.substring(i, Math.min(text.length(), i + CHUNK)));
        }
    }
}
