package com.telvator.bfglib.config

import org.json.JSONException

/**
 * The social SDK's settings, kept as parsed from the "rave" object of the config file.
 */
class RaveConfig {
    val raveSettings: MutableMap<String, Any> = HashMap()

    fun validate() {
        if (raveSettings[APPLICATION_ID] == null) {
            throw JSONException("bfg_config.json is missing the required field \"rave\" : \"$APPLICATION_ID\"")
        }
    }

    fun applyOverrideValues(raveOverride: RaveConfig) {
        raveSettings.putAll(raveOverride.raveSettings)
    }

    companion object {
        const val APPLICATION_ID = "RaveSettings.General.ApplicationID"
    }
}
