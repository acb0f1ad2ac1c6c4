/*
 * Builds a plain-text, box-framed report of how a parsed ConfigRoot was read, with one line per
 * known setting. Each line says whether the value was found or fell back to a default, and whether
 * an override root supplies a replacement. Callers set configRoot, and optionally overrideRoot,
 * and then call generateReportStrings, which frames the output and appends each section's lines in
 * a fixed order. When a section is absent, its builder adds a warning line and uses a
 * default-constructed config, so that section's setting lines still appear. The per-setting text
 * comes from the overloaded createReportingLine, found, missing and appendOverride helpers, chosen
 * by the value's type.
 */
package com.telvator.bfglib.config

class JsonReporter{
    /**
     * The parsed config to report on; when it is null, generateReportStrings returns only the
     * NO_DATA_AVAILABLE line.
     */
    var configRoot: ConfigRoot? = null

    /**
     * An optional second config whose raw underscore fields are shown as override suffixes. It is
     * only read and never merged here, so a null root or a null section just produces no suffix.
     */
    var overrideRoot: ConfigRoot? = null

    fun generateReportStrings(): List<String> {
        val reportStrings: MutableList<String> = ArrayList()
        // The elvis with a non-local return exits early with a one-element list, so no frame lines
        // are emitted when there is no data.
        val config_Root =
            configRoot ?: run {
                reportStrings.add(NO_DATA_AVAILABLE)
                return reportStrings
            }

        reportStrings.add("╔══════════════════════════════════════════════════════════════════════════════════════")
        reportStrings.add("║ bfg_config.json Parsing Report")
        reportStrings.add("╠══════════════════════════════════════════════════════════════════════════════════════")

        // The order of these calls fixes the order of sections in the report; each builder returns
        // its own list, and the lists are concatenated in turn.
        reportStrings.addAll(createDebuggingList(config_Root))
        reportStrings.addAll(createInternalSDKDebuggingList(config_Root))
        reportStrings.addAll(createTackleboxMarketingList(config_Root))
        reportStrings.addAll((createCoreList(config_Root)))
        reportStrings.addAll((createUserAuthenticationList(config_Root)))
        reportStrings.addAll((createAppsFlyerList(config_Root)))
        reportStrings.addAll((createGdprList(config_Root)))
        reportStrings.addAll((createZendeskList(config_Root)))

        reportStrings.add("╚══════════════════════════════════════════════════════════════════════════════════════")
        return reportStrings
    }

    private fun createDebuggingList(configRoot: ConfigRoot): List<String>{
        val debuggingList: MutableList<String> = ArrayList()

        // When the section is absent, a warning line goes first and a default instance stands in.
        // That instance's raw fields are presumably null, so the lines below would report those
        // settings as MISSING with their defaults.
        val debugging_config = configRoot.debuggingConfig ?: run {
            debuggingList.add(missing("debugging"))
            DebuggingConfig()
        }

        val overrideDebugging = this.overrideRoot?.debuggingConfig

        // Passes the raw nullable field to decide between FOUND and MISSING, the computed property
        // as the default shown when the value is missing, and the override's raw field for the
        // suffix.
        val log_json_report = createReportingLine("debugging", "log_json_report",
            debugging_config._logJsonReport, debugging_config.logJsonReport, overrideDebugging?._logJsonReport)
        debuggingList.add(log_json_report)

        return debuggingList;
    }

    private fun createInternalSDKDebuggingList(configRoot: ConfigRoot): List<String>{
        val internalSDKList: MutableList<String> = ArrayList()


        val internalSDKConfig = configRoot.internalSDKDebuggingConfig ?: run {
            internalSDKList.add(missing("internal_sdk_debugging"))
            InternalSDKDebuggingConfig()
        }

        val overrideInternal = this.overrideRoot?.internalSDKDebuggingConfig

        // Every setting in a section gets exactly one line, whether or not the section itself was
        // present.
        val isGDPREnabled = createReportingLine(
            "internal_sdk_debugging", "gdpr_is_enabled",
            internalSDKConfig._isGdprEnabled, internalSDKConfig.isGdprEnabled, overrideInternal?._isGdprEnabled
        )

        val mtsServerDomain = createReportingLine(
            "internal_sdk_debugging", "mts_server_domain",
            internalSDKConfig._mtsServerDomain, internalSDKConfig.mtsServerDomain, overrideInternal?._mtsServerDomain
        )

        val enableAppsflyerDebugLogging = createReportingLine(
            "internal_sdk_debugging", "enable_appsflyer_debug_logging",
            internalSDKConfig._enableAppsFlyerDebugLogging, internalSDKConfig.enableAppsFlyerDebugLogging, overrideInternal?._enableAppsFlyerDebugLogging
        )

        // The order of this list sets the order of lines within the section.
        internalSDKList.addAll(listOf(isGDPREnabled, mtsServerDomain, enableAppsflyerDebugLogging))

        return internalSDKList
    }

    private fun createTackleboxMarketingList(configRoot: ConfigRoot): List<String>{
        val tackleboxMarketingList: MutableList<String> = ArrayList()

        val tackleboxMarketingConfig = configRoot.tackleboxMarketingConfig ?: run {
            tackleboxMarketingList.add(missing(TackleboxMarketingConfig.SECTION_NAME))
            TackleboxMarketingConfig()
        }

        val overrideTacklebox = this.overrideRoot?.tackleboxMarketingConfig
        // Uses the constants from TackleboxMarketingConfig, so the section and key names printed
        // match the names in its @Json mapping.
        val gameServiceIdentifier = createReportingLine(
            TackleboxMarketingConfig.SECTION_NAME, TackleboxMarketingConfig.GAME_SERVICE_IDENTIFIER,
            tackleboxMarketingConfig._gameServiceIdentifier, tackleboxMarketingConfig.gameServiceIdentifier, overrideTacklebox?._gameServiceIdentifier
        )

        tackleboxMarketingList.addAll(listOf(gameServiceIdentifier))

        return tackleboxMarketingList
    }

    private fun createCoreList(configRoot: ConfigRoot): List<String>{
        val coreList: MutableList<String> = ArrayList()

        val coreConfig = configRoot.coreConfig ?: run {
            coreList.add(missing("core"))
            CoreConfig()
        }

        val overrideCore = this.overrideRoot?.coreConfig

        val customEventsEnabled = createReportingLine(
            "core", "custom_events_enabled",
            coreConfig._customEventsEnabled, coreConfig.customEventsEnabled, overrideCore?._customEventsEnabled
        )
        val appName = createReportingLine(
            "core", "app_name",
            coreConfig._appName, coreConfig.appName, overrideCore?._appName
        )
        val appStore = createReportingLine(
            "core", "app_store",
            coreConfig._appStore, coreConfig.appStore, overrideCore?._appStore
        )

        coreList.addAll(listOf(customEventsEnabled, appName, appStore))

        return coreList
    }

    private fun createUserAuthenticationList(configRoot: ConfigRoot): List<String>{
        val userAuthenticationList: MutableList<String> = ArrayList()

        val userAuthConfig = configRoot.userAuthenticationConfig ?: run {
            userAuthenticationList.add(missing("user_authentication"))
            UserAuthenticationConfig()
        }

        val overrideUserAuth = this.overrideRoot?.userAuthenticationConfig

        val welcomeToastEnabled = createReportingLine(
            "user_authentication", "welcome_toast_enabled",
            userAuthConfig._welcomeEnabled, userAuthConfig.welcomeEnabled, overrideUserAuth?._welcomeEnabled
        )

        val raveAdkEnabled = createReportingLine(
            "user_authentication", "rave_adk_enabled",
            userAuthConfig._raveAdkEnabled, userAuthConfig.raveAdkEnabled, overrideUserAuth?._raveAdkEnabled
        )

        userAuthenticationList.addAll(listOf(welcomeToastEnabled, raveAdkEnabled))

        return userAuthenticationList
    }

    private fun createAppsFlyerList(configRoot: ConfigRoot): List<String>{
        val appsFlyerList: MutableList<String> = ArrayList()

        val appsFlyerConf = configRoot.appsFlyerConfig ?: run {
            appsFlyerList.add(missing("appsflyer"))
            AppsFlyerConfig()
        }

        val overrideAppsFlyer = this.overrideRoot?.appsFlyerConfig

        // Here the default comes from method calls rather than properties. Each pair resolves to
        // the createReportingLine overload that matches its declared types.
        val isEnabled = createReportingLine(
            "appsflyer", "is_enabled",
            appsFlyerConf._isEnabled, appsFlyerConf.isEnabled(), overrideAppsFlyer?._isEnabled
        )
        val clickDomains = createReportingLine(
            "appsflyer", "click_domains",
            appsFlyerConf._clickDomains, appsFlyerConf.getClickDomains(), overrideAppsFlyer?._clickDomains
        )

        // Only two lines are added unless the section was missing, in which case the warning line
        // precedes them.
        appsFlyerList.add(isEnabled)
        appsFlyerList.add(clickDomains)

        return appsFlyerList
    }

    private fun createGdprList(configRoot: ConfigRoot): List<String>{
        val gdprList: MutableList<String> = ArrayList()

        val gdprConfig = configRoot.gdprConfig ?: run {
            gdprList.add(missing("gdpr"))
            GdprConfig()
        }

        val overrideGDPR = this.overrideRoot?.gdprConfig

        val samplePolicies = createReportingLine(
            "gdpr", "use_sample_policies",
            gdprConfig._useSamplePolicies, gdprConfig.useSamplePolicies, overrideGDPR?._useSamplePolicies
        )
        gdprList.add(samplePolicies)

        return gdprList
    }

    private fun createZendeskList(configRoot: ConfigRoot): List<String>{
        val zendeskList: MutableList<String> = ArrayList()

        val  zendeskConfig = configRoot.zendeskConfig ?: run {
            zendeskList.add(missing("zendesk"))
            ZendeskConfig()
        }

        val overrideZendesk = this.overrideRoot?.zendeskConfig

        val isEnabled =  createReportingLine(
            "zendesk",  "is_enabled",
            zendeskConfig._isEnabled, zendeskConfig.isEnabled, overrideZendesk?._isEnabled
        )
        val zendeskURL = createReportingLine(
            "zendesk",  "zendesk_url",
            zendeskConfig._zendeskUrl, zendeskConfig.zendeskUrl, overrideZendesk?._zendeskUrl
        )
        val zendeskAppID = createReportingLine(
            "zendesk",  "zendesk_app_identifier",
            zendeskConfig._zendeskAppID, zendeskConfig.zendeskAppID, overrideZendesk?._zendeskAppID
        )

        zendeskList.addAll(listOf(isEnabled, zendeskURL, zendeskAppID))

        return zendeskList
    }

    /**
     * For example, section "gdpr", key "use_sample_policies", value null, default false and
     * override true give `║ "gdpr" : "use_sample_policies" MISSING - DEFAULT VALUE: false
     * OVERRIDDEN BY true`. The override suffix is appended whether or not the value was found.
     */
    private fun createReportingLine(section: String, parameterName: String, value: Boolean?, defaultValue: Boolean, overrideValue: Boolean?): String {
        return  (if (value != null) {
            found(section, parameterName, value)
        } else {
            missing(section, parameterName, defaultValue)
        }) + appendOverride(overrideValue)
    }

    /**
     * A found empty string prints nothing after "FOUND VALUE: ", while a missing empty default is
     * shown as "empty string" by the String missing overload.
     */
    private fun createReportingLine(section: String, parameterName: String, value: String?, defaultValue: String, overrideValue: String?): String {
        return  (if (value != null) {
            found(section, parameterName, value)
        } else {
            missing(section, parameterName, defaultValue)
        }) + appendOverride(overrideValue)
    }

    /**
     * The lists are turned into strings here, so the String overloads of found and missing are the
     * ones called. For example, listOf("a", "b") prints "[a, b]", and an empty default prints
     * "[]".
     */
    private fun <T> createReportingLine(section: String, parameterName: String, value: List<T>?, defaultValue: List<T>, overrideValue: List<T>?): String {
        return  (if (value != null) {
            found(section, parameterName, value.toString())
        } else {
            missing(section, parameterName, defaultValue.toString())
        }) + appendOverride(overrideValue)
    }

    /**
     * Override helpers
     */
    fun appendOverride(value: String?): String {
        // The leading space lets the suffix be concatenated directly after a found or missing
        // line; a null value means no override and gives an empty suffix.
        return if (value != null) " OVERRIDDEN BY $value" else ""
    }

    fun appendOverride(value: Boolean?): String {
        return if (value != null) " OVERRIDDEN BY $value" else ""
    }

    fun <T> appendOverride(value: List<T>?): String {
        return if (value != null) " OVERRIDDEN BY $value" else ""
    }

    /**
     * Found helpers
     */
    fun found(section: String, parameterName: String, value: Boolean): String {
        // Boolean lines read "FOUND true", without the "VALUE:" label used by the String and List
        // forms.
        return "║ \"$section\" : \"$parameterName\" FOUND $value"
    }

    fun found(section: String, parameterName: String, value: String): String {
        return "║ \"$section\" : \"$parameterName\" FOUND VALUE: $value"
    }

    fun <T> found(section: String, parameterName: String, value: List<T>): String {
        return "║ \"$section\" : \"$parameterName\" FOUND VALUE: $value"
    }

    /**
     * Missing helpers
     */
    fun missing(section: String, parameterName: String, value: Boolean): String {
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: $value"
    }

    fun missing(section: String, parameterName: String, value: String): String {
        var value = value
        // Only an exactly empty default is replaced with the words "empty string", so that it
        // stays visible in the report; whitespace-only values are printed as they are.
        if (value == "") {
            value = "empty string"
        }
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: $value"
    }

    fun <T> missing(section: String, parameterName: String, value: List<T>): String {
        // An empty list prints "[]", the same text its toString would produce.
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: " + if (value.isEmpty()) "[]" else value.toString()
    }

    fun missing(section: String): String {
        // A section-level warning placed before the per-key lines of a section that was built from
        // defaults.
        return "║ Warning: \"$section\" MISSING - CREATING DEFAULTS "
    }

    companion object {
        const val NO_DATA_AVAILABLE = "No data available for parsing JSON report"
        const val WARNING = "Warning"
    }

}
