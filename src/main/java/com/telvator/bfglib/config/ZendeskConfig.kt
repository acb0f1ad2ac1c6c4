/*
 * The Zendesk section: is_enabled reads false, and the URL and app identifier read the empty
 * string, when the file omits them.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZendeskConfig(
    @Json(name = "is_enabled") internal var _isEnabled: Boolean? = null,
    @Json(name = "zendesk_url") internal var _zendeskUrl: String? = null,
    @Json(name = "zendesk_app_identifier") internal var _zendeskAppID: String? = null
) {
    val isEnabled: Boolean
        get() = _isEnabled ?: false

    val zendeskUrl: String
        get() = _zendeskUrl ?: ""

    val zendeskAppID: String
        get() = _zendeskAppID ?: ""

    fun applyOverrideValues(zendeskOverride: ZendeskConfig) {
        // Each field comes from the override only when present there, so a partial override keeps
        // the rest of the base values.
        zendeskOverride._isEnabled?.let { _isEnabled = it }
        zendeskOverride._zendeskUrl?.let { _zendeskUrl = it }
        zendeskOverride._zendeskAppID?.let { _zendeskAppID = it }
    }
}
