/*
 * A lookup table from lowercase CSS colour keywords to colour integers, filled once when the class
 * loads.
 */
package com.valrabex.cssengine.util;

import java.util.HashMap;
import java.util.Map;

/**
 * CSS colour keywords with their CSS values (which differ from Color.parseColor's for some names,
 * e.g. green).
 */
public final class ColorUtils {
    /**
     * The map is public and mutable. Lookups are case-sensitive, so callers must lowercase a name
     * first, and an unknown name gives null.
     */
    public static final Map<String, Integer> sColorNameMap = new HashMap<>();

    static {
        sColorNameMap.put("transparent", 0x00000000);
        sColorNameMap.put("black", 0xFF000000);
        sColorNameMap.put("silver", 0xFFC0C0C0);
        sColorNameMap.put("gray", 0xFF808080);
        // Both spellings map to one value, so either works in a style sheet.
        sColorNameMap.put("grey", 0xFF808080);
        sColorNameMap.put("white", 0xFFFFFFFF);
        sColorNameMap.put("maroon", 0xFF800000);
        sColorNameMap.put("red", 0xFFFF0000);
        sColorNameMap.put("purple", 0xFF800080);
        sColorNameMap.put("fuchsia", 0xFFFF00FF);
        sColorNameMap.put("green", 0xFF008000);
        sColorNameMap.put("lime", 0xFF00FF00);
        sColorNameMap.put("olive", 0xFF808000);
        sColorNameMap.put("yellow", 0xFFFFFF00);
        sColorNameMap.put("navy", 0xFF000080);
        sColorNameMap.put("blue", 0xFF0000FF);
        sColorNameMap.put("teal", 0xFF008080);
        sColorNameMap.put("aqua", 0xFF00FFFF);
        sColorNameMap.put("orange", 0xFFFFA500);
    }
}
