/*
 * The user authentication section: welcome_toast_enabled defaults to true and rave_adk_enabled to
 * false when absent. An override replaces each field only when it sets that field, so an override
 * of false still wins over a base of true.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserAuthenticationConfig(
    @Json(name = "welcome_toast_enabled") internal var _welcomeEnabled: Boolean? = null,
    @Json(name = "rave_adk_enabled") internal var _raveAdkEnabled: Boolean? = null
) {
    val welcomeEnabled: Boolean
        get() = _welcomeEnabled ?: true

    val raveAdkEnabled: Boolean
        get() = _raveAdkEnabled ?: false

    fun applyOverrideValues(userAuthenticationOverride: UserAuthenticationConfig) {
        userAuthenticationOverride._welcomeEnabled?.let { _welcomeEnabled = it }
        userAuthenticationOverride._raveAdkEnabled?.let { _raveAdkEnabled = it }
    }
}
