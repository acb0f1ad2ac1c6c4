/*
 * Null-tolerant text helpers: number parsing that falls back to a default, string resource lookup
 * by name or id, and a JSON-array round trip for string lists. The parsers return the caller's
 * default, or null, instead of throwing on empty or malformed input.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class bfgTextUtils {
    private static final String TAG = "bfgTextUtils";

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // Whitespace is trimmed first, so " 42 " gives 42, while "4x" throws
            // NumberFormatException and gives the default.
            return isEmpty(text) ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int hexToInt(String text, int defaultValue) {
        if (isEmpty(text)) {
            return defaultValue;
        }
        String hex = text.trim();
        // Accepts "#FF0000", "0xFF0000" or bare hex. Parsing as a long and then narrowing keeps
        // the top bit, so "FFFFFFFF" becomes -1 rather than overflowing as it would in
        // Integer.parseInt.
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        try {
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getLocalizedString(Context context, String name, String defaultValue) {
        // getIdentifier returns 0 when no string resource has that name, which selects the
        // default.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }

    public static String getLocalizedString(Context context, int resId, String defaultValue) {
        try {
            // An unknown id throws Resources.NotFoundException, which is a RuntimeException, so
            // the caller gets the default.
            return context.getString(resId);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static String serializeStringList(List<String> list) {
        return list == null ? null : new JSONArray(list).toString();
    }

    public static List<String> deserializeStringList(String serialized) {
        if (isEmpty(serialized)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(serialized);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to read string list: " + serialized);
            return null;
        }
    }
}
