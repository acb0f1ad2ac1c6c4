/*
 * The GDPR section: use_sample_policies reads false when absent, and an override replaces it only
 * when the override sets the field.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GdprConfig(
    @Json(name = "use_sample_policies") internal var _useSamplePolicies: Boolean? = null
) {
    val useSamplePolicies: Boolean
        get() = _useSamplePolicies ?: false

    fun applyOverrideValues(gdprOverride: GdprConfig) {
        gdprOverride._useSamplePolicies?.let { _useSamplePolicies = it }
    }
}
