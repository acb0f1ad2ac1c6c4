/*
 * Stores each plugin's values in one private shared-preferences file. A key is the plugin name and
 * the caller's key joined by a dot, and cached tokens get an extra ".token." part in between. Each
 * call asks the current context for the file again, so a setContext call takes effect on the next
 * read or write. Writes go through apply, which changes the in-memory values at once and saves to
 * disk in the background. The backup and restore pair copies every ".token." entry out as a map
 * and writes the entries back under the same keys.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each connect plugin's data (sync flags, dates, cached tokens) in shared preferences,
 * under keys "<plugin>.<key>"; cached tokens are the keys "<plugin>.token.<tokenKey>".
 */
public class RavePluginPersistenceManager {

    private static final String PREFS_NAME = "co.midalor.sdk.plugins";

    /**
     * Replaced by setContext and read again by getPrefs on every call.
     */
    private Context context;

    public RavePluginPersistenceManager(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void savePluginData(String plugin, String key, boolean value) {
        getPrefs().edit().putBoolean(plugin + "." + key, value).apply();
    }

    public void savePluginData(String plugin, String key, long value) {
        getPrefs().edit().putLong(plugin + "." + key, value).apply();
    }

    public boolean containsPluginData(String plugin, String key) {
        return getPrefs().contains(plugin + "." + key);
    }

    public boolean getPluginDataBoolean(String plugin, String key, boolean defaultValue) {
        return getPrefs().getBoolean(plugin + "." + key, defaultValue);
    }

    public long getPluginDataLong(String plugin, String key, long defaultValue) {
        return getPrefs().getLong(plugin + "." + key, defaultValue);
    }

    public void cacheToken(String plugin, String tokenKey, String token) {
        getPrefs().edit().putString(plugin + ".token." + tokenKey, token).apply();
    }

    public String getCachedToken(String plugin, String tokenKey) {
        return getPrefs().getString(plugin + ".token." + tokenKey, null);
    }

    public void clearPluginData(String plugin) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // The removals are collected on one editor and take effect together when apply runs. The
        // dot in the prefix keeps plugin "fb" from matching a key such as "fbx.synced". Token keys
        // also start with "<plugin>.", so this removes the plugin's cached tokens as well.
        for (String key : getPrefs().getAll().keySet()) {
            if (key.startsWith(plugin + ".")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public void clear() {
        getPrefs().edit().clear().apply();
    }

    /**
     * Clears the data of every plugin but the given one (all of them for null).
     */
    public void clearExcept(String plugin) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (String key : getPrefs().getAll().keySet()) {
            // With plugin "a", the key "a.token.t" is kept and "b.synced" is removed. A null
            // plugin removes every key, the same as clear.
            if (plugin == null || !key.startsWith(plugin + ".")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * The cached tokens of all plugins.
     */
    public Map<String, String> getTokenGroupsBackup() {
        Map<String, String> backup = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            // Keys keep their full "<plugin>.token.<tokenKey>" form, so
            // restoreTokenGroupsFromBackup can write them back without change.
            if (entry.getKey().contains(".token.")) {
                backup.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return backup;
    }

    public void restoreTokenGroupsFromBackup(Map<String, String> backup) {
        // Existing keys are not cleared first. Each backup entry overwrites the key of the same
        // name and all other entries stay. An empty map writes nothing.
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, String> entry : backup.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
