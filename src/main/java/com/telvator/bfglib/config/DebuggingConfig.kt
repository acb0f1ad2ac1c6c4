/*
 * The debugging section: log_json_report reads false when absent, and an override replaces it only
 * when the override sets it.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DebuggingConfig(
    @Json(name = "log_json_report") internal var _logJsonReport: Boolean? = null
) {
    val logJsonReport: Boolean
        get() = _logJsonReport ?: false

    fun applyOverrideValues(debuggingOverride: DebuggingConfig) {
        debuggingOverride._logJsonReport?.let { _logJsonReport = it }
    }
}
