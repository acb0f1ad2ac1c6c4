/*
 * Keeps the config between launches: ConfigRoot goes through a DiskCache, and the rave settings
 * are stored as one JSON object in a private app file. Reads return null when there is no base
 * context, no file, or unparsable content.
 */
package com.telvator.bfglib.config

import android.content.Context
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.cache.DiskCache
import com.telvator.bfglib.wrappers.ManagerWrapper
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the merged config between launches. The rave settings are org.json values, so they are
 * stored as the JSON text they came from rather than through Moshi.
 */
class ConfigCache {
    private val configRootCache = DiskCache("configRootCache", ConfigRoot::class.java)

    fun readConfigRootFromDisk(): ConfigRoot? = configRootCache.readFromDisk()

    fun writeConfigRootToDisk(configRoot: ConfigRoot) {
        configRootCache.writeToDisk(configRoot)
    }

    fun readRaveSettingsFromDisk(): RaveConfig? {
        val context = ManagerWrapper.getInstance().baseContext ?: return null
        return try {
            // Each top-level key becomes a map entry holding whatever org.json parsed, so nested
            // objects stay JSONObject and JSONArray values.
            val json = JSONObject(context.openFileInput(RAVE_CACHE).bufferedReader().use { it.readText() })
            val config = RaveConfig()
            for (key in json.keys()) {
                config.raveSettings[key] = json.get(key)
            }
            config
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            bfgLog.e(TAG, "Unable to parse cache $RAVE_CACHE")
            null
        }
    }

    fun writeRaveSettingsToDisk(raveConfig: RaveConfig) {
        val context = ManagerWrapper.getInstance().baseContext ?: return
        try {
            // MODE_PRIVATE overwrites any earlier cache, and use closes the writer even when
            // writing fails.
            context.openFileOutput(RAVE_CACHE, Context.MODE_PRIVATE).bufferedWriter().use {
                it.write(JSONObject(raveConfig.raveSettings as Map<*, *>).toString())
            }
        } catch (e: IOException) {
            bfgLog.e(TAG, "Couldn't write cache $RAVE_CACHE")
        }
    }

    companion object {
        private const val TAG = "ConfigCache"
        private const val RAVE_CACHE = "raveSettingsCache"
    }
}
