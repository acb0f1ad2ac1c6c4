package co.midalor.sdk.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RaveHashMapUtil {
    /** Reads the custom metadata text (a JSON object) into a map; null or invalid text gives an empty map. */
    public static Map<String, Object> rs_mapFromMetadataString(String metadata) {
        Map<String, Object> map = new HashMap<>();
        if (metadata == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(metadata);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }
}
