// Stand-in for the Zendesk Support SDK's string helper.
package com.zendesk.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean hasLength(String value) {
        return value != null && value.length() > 0;
    }
}
