/*
 * The internal debugging section of bfg_config, read by Moshi into nullable fields. Getters
 * default to false except isGdprEnabled, which reads true when gdpr_is_enabled is absent, so it
 * must be set to false explicitly to read false. The server domain defaults to the empty string.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InternalSDKDebuggingConfig(
    @Json(name = "gdpr_is_enabled") internal var _isGdprEnabled: Boolean? = null,
    @Json(name = "mts_server_domain") internal var _mtsServerDomain: String? = null,
    @Json(name = "enable_appsflyer_debug_logging") internal var _enableAppsFlyerDebugLogging: Boolean? = null,
    @Json(name = "test_request_account_deletion") internal var _testRequestAccountDeletion: Boolean? = null
) {
    val isGdprEnabled: Boolean
        get() = _isGdprEnabled ?: true

    /**
     * Empty means the services' own servers.
     */
    val mtsServerDomain: String
        get() = _mtsServerDomain ?: ""

    val enableAppsFlyerDebugLogging: Boolean
        get() = _enableAppsFlyerDebugLogging ?: false

    val isTestRequestAccountDeletion: Boolean
        get() = _testRequestAccountDeletion ?: false

    fun applyOverrideValues(internalOverride: InternalSDKDebuggingConfig) {
        // Only non-null override values replace the base ones, so an override can set a value but
        // can never clear it back to its default.
        internalOverride._isGdprEnabled?.let { _isGdprEnabled = it }
        internalOverride._mtsServerDomain?.let { _mtsServerDomain = it }
        internalOverride._enableAppsFlyerDebugLogging?.let { _enableAppsFlyerDebugLogging = it }
        internalOverride._testRequestAccountDeletion?.let { _testRequestAccountDeletion = it }
    }
}
