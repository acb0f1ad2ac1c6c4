/*
 * Gson model of the startup payload: vendors with time windows, a reporting percentage,
 * notifications and a vmode override. Gson fills the fields by their SerializedName keys.
 * jsonIsValid then decides whether the parsed result is usable: both lists must be present, each
 * vendor must be named, and each notification needs an id and a message.
 */
package com.telvator.bfglib.startupsetting

import com.telvator.bfglib.bfgutils.JsonValidator
import com.google.gson.annotations.SerializedName

/**
 * The startup settings the server sends on launch.
 */
data class StartupSettings(
    @SerializedName("vendors") val vendors: List<Vendor> = emptyList(),
    @SerializedName("reporting_percentage") val reportingPercentage: Int? = null,
    @SerializedName("notifications") val notifications: List<Notification> = emptyList(),
    @SerializedName("vmode_override") val vModeOverride: String? = null
) : JsonValidator {

    /**
     * setting may be null; jsonIsValid checks only the vendor name.
     */
    data class Vendor(
        @SerializedName("vendor") val vendor: String? = null,
        @SerializedName("setting") val setting: Setting? = null
    )

    /**
     * Both ends stay the raw strings sent, and nothing here parses them.
     */
    data class Setting(
        @SerializedName("start_datetime") val startDatetime: String? = null,
        @SerializedName("end_datetime") val endDatetime: String? = null
    )

    /**
     * Only id and message are required by jsonIsValid; the title and window may be absent.
     */
    data class Notification(
        @SerializedName("id") val id: String? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("start_datetime") val startDatetime: String? = null,
        @SerializedName("end_datetime") val endDatetime: String? = null
    )

    /**
     * Gson leaves a list null when the server sends null for it.
     */
    @Suppress("SENSELESS_COMPARISON")
    override fun jsonIsValid(): Boolean = vendors != null && notifications != null &&
        vendors.all { it.vendor != null } && notifications.all { it.id != null && it.message != null }
}
