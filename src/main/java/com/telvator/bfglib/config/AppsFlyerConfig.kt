package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A POJO used for deserializing the configurator response for a particular product.
 *
 * @property is_enabled Indicates whether the AppsFlyer SDK is enabled. Defaults to false if the
 * value was not specified.
 * @property click_domains The click through domains which should be used by the AppsFlyer SDK.
 * Defaults to an empty list if the value was not specified.
 * @property devkey The AppsFlyer development key to be used with the AppsFlyer SDK. Defaults to
 * a built-in default key if the value was not specified.
 * @property override_customer_id A flag used by the AppsFlyer SDK. Defaults to
 * false if the value was not specified.
 */
@JsonClass(generateAdapter = true)
data class AppsFlyerConfig(
        @Json(name = AppsFlyerConfig.IS_ENABLED)
        internal var _isEnabled: Boolean? = null,
        @Json(name = AppsFlyerConfig.CLICK_DOMAINS)
        internal var _clickDomains: List<String>? = null,
        @Json(name = AppsFlyerConfig.APPSFLYER_DEV_KEY)
        internal var _devKey: String? = null,
        @Json(name = AppsFlyerConfig.OVERRIDE_CUSTOMER_ID)
        internal var _overrideCustomerID: Boolean? = null) {

    /**
     * These strings are the JSON keys of the configurator response; renaming one stops that field
     * from deserializing.
     */
    companion object {
        public const val SECTION_NAME = "appsflyer"
        /**
         * The vendor name is the same string as the section name.
         */
        public const val APPSFLYER_VENDOR_NAME = SECTION_NAME
        public const val IS_ENABLED = "is_enabled"
        public const val CLICK_DOMAINS = "click_domains"
        public const val APPSFLYER_DEV_KEY = "devkey"
        public const val OVERRIDE_CUSTOMER_ID = "override_customer_id"
    }

    /**
     * Indicates whether the AppsFlyer SDK is enabled.
     *
     * @return Indicates whether the AppsFlyer SDK for the specified product/context is enabled.
     * If the undergoing Configurator response data did not include an entry for the AppsFlyer
     * SDK for the specified product/context, this method returns false.
     */
    fun isEnabled(): Boolean {
        // The backing fields stay nullable so an absent key can be told apart from an explicit
        // false; the getters only apply defaults when the value is read.
        return _isEnabled ?: false
    }

    /**
     * The click through domains which should be used by the AppsFlyer SDK.
     *
     * @return The click through domains which should be used by the AppsFlyer SDK.
     * If the undergoing Configurator response data did not include an entry for the AppsFlyer
     * SDK for the specified product/context, this method returns an empty list.
     */
    fun getClickDomains(): List<String> {
        return _clickDomains ?: emptyList()
    }

    /**
     * The API key needed for using the AppsFlyer SDK.
     *
     * @return A String object representing the AppsFlyer API key.
     * If the undergoing Configurator response data did not include an entry for the AppsFlyer
     * SDK for the specified product/context, or if the deserialized response data does not include
     * any API key, this method returns the assigned DEFAULT value.
     */
    fun getDevKey(): String {
        // Returned whenever no devkey was deserialized or merged in, so this getter never returns
        // null.
        return _devKey ?: "YOUR_APPSFLYER_DEV_KEY"
    }

    /**
     * A flag passed into the AppsFlyer initialization call.
     *
     * @return A boolean flag indicating a particular setting passed into the AppsFlyer
     * initialization call.
     * If the undergoing Configurator response data did not include an entry for the AppsFlyer
     * SDK for the specified product/context, this method returns false.
     */
    fun getOverrideCustomerID(): Boolean {
        return _overrideCustomerID ?: false
    }

    /**
     * Overrides this instance's values with those provided by the passed AppsFlyerOverride instance.
     *
     * @param appsFlyerOverride An AppsFlyerConfig instance containing the values which should
     * override the data in this instance.
     */
    fun applyOverrideValues(appsFlyerOverride: AppsFlyerConfig) {
        // Only non-null fields of the override replace values here. A key missing from the
        // override leaves the current value, so an absent is_enabled never turns the SDK off.
        appsFlyerOverride._isEnabled?.let { _isEnabled = it }
        appsFlyerOverride._clickDomains?.let { _clickDomains = it }
        appsFlyerOverride._devKey?.let { _devKey = it }
        appsFlyerOverride._overrideCustomerID?.let { _overrideCustomerID = it }
    }
}
