/*
 * Null checks that log an error instead of throwing: isNotNull returns true for a non-null object,
 * and nullParameter inverts it to return true when the parameter is null.
 */
package com.telvator.bfglib.bfgutils;

public class bfgAssert {
    private static final String TAG = "bfgAssert";

    public static boolean isNotNull(Object object, String message) {
        if (object == null) {
            bfgLog.e(TAG, message);
            return false;
        }
        return true;
    }

    public static boolean nullParameter(Object parameter, String name) {
        return !isNotNull(parameter, "Parameter " + name + " cannot be null");
    }
}
