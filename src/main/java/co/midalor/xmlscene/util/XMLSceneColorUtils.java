package co.midalor.xmlscene.util;

import android.graphics.Color;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Color names scenes use that Color.parseColor does not know, keyed in lower case.
 */
public final class XMLSceneColorUtils {

    public static final Map<String, Integer> sColorNameMap;

    static {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("clear", Color.TRANSPARENT);
        map.put("transparent", Color.TRANSPARENT);
        map.put("orange", 0xFFFF8000);
        map.put("brown", 0xFF996633);
        sColorNameMap = Collections.unmodifiableMap(map);
    }

    private XMLSceneColorUtils() {
    }
}
