package co.midalor.xmlscene.attr;

import android.text.TextUtils;
import android.util.Pair;

import co.midalor.xmlscene.attr.dimention.PDimension;

/**
 * Parsing of the value forms scene attributes share.
 */
public final class AttrUtil {

    public static final String FULL_SCREEN_VALUE = "full";
    public static final String PARENT_SIZE_PREFIX = "parent";
    public static final String PERCENT_SUFFIX = "%";

    private AttrUtil() {
    }

    public static boolean isFullScreenValue(String value) {
        return value != null && FULL_SCREEN_VALUE.equalsIgnoreCase(value.trim());
    }

    /**
     * Strips one pair of surrounding braces, so "{4,8}" gives "4,8". Other values come back trimmed.
     */
    public static String removeBraces(String value) {
        String result = value.trim();
        if (result.startsWith("{") && result.endsWith("}")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    /**
     * "{a, b}" or "a, b" gives the trimmed pair (a, b); anything that is not two parts gives null.
     */
    public static Pair<String, String> parseStringPairInBraces(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = removeBraces(value).split(",");
        if (parts.length != 2) {
            return null;
        }
        return new Pair<String, String>(parts[0].trim(), parts[1].trim());
    }

    /**
     * "20" is a plain value, "50%" a share of the parent, and "parent-20" (or "parent-10%") is
     * counted from the parent's size. A value that does not parse gives the default dimension.
     */
    public static PDimension parseDimension(PDimension.DimensionType type, String value) {
        if (value == null) {
            return new PDimension(type);
        }
        String text = value.trim();
        boolean basedOnParentSize = false;
        if (text.regionMatches(true, 0, PARENT_SIZE_PREFIX, 0, PARENT_SIZE_PREFIX.length())) {
            basedOnParentSize = true;
            text = text.substring(PARENT_SIZE_PREFIX.length()).trim();
        }
        boolean isPercent = false;
        if (text.endsWith(PERCENT_SUFFIX)) {
            isPercent = true;
            text = text.substring(0, text.length() - PERCENT_SUFFIX.length()).trim();
        }
        if (basedOnParentSize && text.isEmpty()) {
            return new PDimension(type, 0, isPercent, true);
        }
        try {
            return new PDimension(type, Float.parseFloat(text), isPercent, basedOnParentSize);
        } catch (NumberFormatException e) {
            return new PDimension(type);
        }
    }

    /**
     * "true"/"yes" and "false"/"no", in any case; anything else gives null.
     */
    public static Boolean parseBoolean(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if ("true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
