/*
 * Reads the whole stream as UTF-8 text, parses it as one JSON object, and passes each key that
 * RaveSettings knows and has not yet set to RaveSettings.set as text. A read or parse error is
 * logged and loads nothing. An unknown key is logged as a warning and skipped, and the remaining
 * keys are still processed.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies known RaveSettings from a JSON stream: either a flat object of settings or one whose
 * settings sit under "rave". As with the manifest, values already set take precedence; a list is
 * stored comma-joined and every other value as its text. A null stream loads nothing.
 */
public class JsonSettingsLoader implements SettingsLoader {

    private static final String TAG = "JsonSettingsLoader";
    private final InputStream inputStream;

    public JsonSettingsLoader(Context context, InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void loadSettings() {
        if (inputStream == null) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(readAll(inputStream));
        } catch (IOException | JSONException e) {
            RaveLog.e(TAG, "Error reading settings", e);
            return;
        }
        // A top-level "rave" object is used when present; if "rave" is missing or is not an
        // object, the top level itself is read, and "rave" is then checked like any other key.
        JSONObject settings = json.optJSONObject("rave");
        if (settings == null) {
            settings = json;
        }
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!RaveSettings.isKnownSetting(key)) {
                RaveLog.w(TAG, "Unknown setting " + key);
            } else if (!RaveSettings.isSet(key)) {
                Object value = settings.opt(key);
                // JSON null stores null rather than the text "null"; for example {"a": null} calls
                // set("a", null).
                RaveSettings.set(key, value == null || value == JSONObject.NULL ? null : toText(value));
            }
        }
    }

    private static String toText(Object value) {
        // An array becomes its items' text joined by commas; for example ["x", 2] gives "x,2".
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(array.optString(i));
            }
            return TextUtils.join(",", items);
        }
        // Numbers and booleans give their JSON text, e.g. 30 becomes "30" and true becomes "true";
        // a nested object gives its JSON text.
        return value.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Bytes are collected first and decoded once, so a multi-byte character split across two
        // 4096-byte reads still decodes whole.
        return out.toString("UTF-8");
    }
}
