/*
 * The core section of bfg_config. Moshi fills the nullable backing fields by their JSON names; the
 * public getters turn null into false or the empty string, and applyOverrideValues copies only the
 * values the override actually sets.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CoreConfig(
    @Json(name = "custom_events_enabled") internal var _customEventsEnabled: Boolean? = null,
    @Json(name = "app_name") internal var _appName: String? = null,
    @Json(name = "app_store") internal var _appStore: String? = null,
    @Json(name = "user_id_required_for_event_logging") internal var _userIdRequiredForEventLogging: Boolean? = null
) {
    val customEventsEnabled: Boolean
        get() = _customEventsEnabled ?: false

    val appName: String
        get() = _appName ?: ""

    val appStore: String
        get() = _appStore ?: ""

    val userIdRequiredForEventLogging: Boolean
        get() = _userIdRequiredForEventLogging ?: false

    fun applyOverrideValues(coreOverride: CoreConfig) {
        // A null override value means the override lacks that field, so the base value stays; for
        // example, an override with only app_name replaces just _appName.
        coreOverride._customEventsEnabled?.let { _customEventsEnabled = it }
        coreOverride._appName?.let { _appName = it }
        coreOverride._appStore?.let { _appStore = it }
        coreOverride._userIdRequiredForEventLogging?.let { _userIdRequiredForEventLogging = it }
    }
}
