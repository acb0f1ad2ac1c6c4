/*
 * Holds the parsed bfg_config sections, one nullable field per top-level JSON object, filled by
 * Moshi under the @Json names. A section the file omits stays null until
 * populateOmittedOptionalFieldsWithTheirDefaultValues puts in an empty section whose getters give
 * defaults. applyOverrideValues then merges an override root into these sections one by one.
 */
package com.telvator.bfglib.config

import com.telvator.bfglib.cache.CacheObject
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.json.JSONException

@JsonClass(generateAdapter = true)
data class ConfigRoot(
    @Json(name = "debugging") var debuggingConfig: DebuggingConfig? = null,
    @Json(name = "internal_sdk_debugging") var internalSDKDebuggingConfig: InternalSDKDebuggingConfig? = null,
    @Json(name = TackleboxMarketingConfig.SECTION_NAME) var tackleboxMarketingConfig: TackleboxMarketingConfig? = null,
    @Json(name = "core") var coreConfig: CoreConfig? = null,
    @Json(name = "user_authentication") var userAuthenticationConfig: UserAuthenticationConfig? = null,
    @Json(name = AppsFlyerConfig.SECTION_NAME) var appsFlyerConfig: AppsFlyerConfig? = null,
    @Json(name = "gdpr") var gdprConfig: GdprConfig? = null,
    @Json(name = "zendesk") var zendeskConfig: ZendeskConfig? = null
) : CacheObject {

    /**
     * The store the app is sold through is the one value the SDK cannot run without.
     */
    fun validateRequiredFields() {
        // isNullOrEmpty catches a missing core section, a missing app_store and an empty one
        // alike.
        if (coreConfig?._appStore.isNullOrEmpty()) {
            throw JSONException("bfg_config.json is missing the required field \"core\" : \"app_store\"")
        }
    }

    fun populateOmittedOptionalFieldsWithTheirDefaultValues() {
        // Only null sections are replaced, so values already read are kept, and a second call
        // changes nothing.
        if (debuggingConfig == null) debuggingConfig = DebuggingConfig()
        if (internalSDKDebuggingConfig == null) internalSDKDebuggingConfig = InternalSDKDebuggingConfig()
        if (tackleboxMarketingConfig == null) tackleboxMarketingConfig = TackleboxMarketingConfig()
        if (coreConfig == null) coreConfig = CoreConfig()
        if (userAuthenticationConfig == null) userAuthenticationConfig = UserAuthenticationConfig()
        if (appsFlyerConfig == null) appsFlyerConfig = AppsFlyerConfig()
        if (gdprConfig == null) gdprConfig = GdprConfig()
        if (zendeskConfig == null) zendeskConfig = ZendeskConfig()
    }

    /**
     * CacheObject's hook after a cached root is read, so an older file that lacks a section still
     * gets every section filled.
     */
    override fun populateMissingValuesWithDefaults() {
        populateOmittedOptionalFieldsWithTheirDefaultValues()
    }

    fun applyOverrideValues(overrideRoot: ConfigRoot) {
        // A section is merged only when both sides exist: an override section meeting a null base
        // section is dropped, so defaults must be populated first for override values to take
        // effect.
        overrideRoot.debuggingConfig?.let { debuggingConfig?.applyOverrideValues(it) }
        overrideRoot.internalSDKDebuggingConfig?.let { internalSDKDebuggingConfig?.applyOverrideValues(it) }
        overrideRoot.tackleboxMarketingConfig?.let { tackleboxMarketingConfig?.applyOverrideValues(it) }
        overrideRoot.coreConfig?.let { coreConfig?.applyOverrideValues(it) }
        overrideRoot.userAuthenticationConfig?.let { userAuthenticationConfig?.applyOverrideValues(it) }
        overrideRoot.appsFlyerConfig?.let { appsFlyerConfig?.applyOverrideValues(it) }
        overrideRoot.gdprConfig?.let { gdprConfig?.applyOverrideValues(it) }
        overrideRoot.zendeskConfig?.let { zendeskConfig?.applyOverrideValues(it) }
    }
}
