// Stand-in for Firebase Cloud Messaging (a push service, not reachable here): a push message, read
// from the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String COLLAPSE_KEY = "collapse_key";

    private final Map<String, String> mData = new HashMap<>();
    private final String mCollapseKey;

    RemoteMessage(Bundle extras) {
        mCollapseKey = extras.getString(COLLAPSE_KEY);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!COLLAPSE_KEY.equals(key) && value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }
}
