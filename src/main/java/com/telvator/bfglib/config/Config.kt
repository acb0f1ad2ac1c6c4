/*
 * Loads the SDK's JSON configuration once per instance and serves its sections to callers. Data
 * comes either from an on-disk cache or from the bundled config file, preferring the encrypted
 * contents. It is parsed with Moshi into a ConfigRoot, while the raw "rave" section is copied into
 * a RaveConfig, and an optional override file is read on top. A fresh load runs report, validate,
 * fill defaults, apply overrides, then write the cache. Later, applyStartupSettings merges server
 * startup settings into two flags and rewrites the cache when either changes.
 */
package com.telvator.bfglib.config

import com.telvator.bfglib.bfgutils.DateUtils
import com.telvator.bfglib.bfgutils.LaunchStateTracker
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.startupsetting.StartupSettings
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class Config {
    private val cache = ConfigCache()
    private var configRoot: ConfigRoot? = null
    private var overrideRoot: ConfigRoot? = null
    private var appsFlyerListener: AppsflyerConfigChangeListener? = null
    private var raveConfig: RaveConfig = RaveConfig()
    private var overrideRaveConfig: RaveConfig? = null

    companion object {
        private const val TAG = "Config"
        /**
         * Process-wide Config; initialize replaces it with the receiver, and the setter stores
         * whatever Config is assigned, so every reader of instance sees that object.
         */
        var instance = Config()
            set(mockInstance) {
                field = mockInstance
            }

        /**
         * A new Config has a null configRoot, so the next initialize on it loads everything again.
         */
        internal fun resetAllLoadedConfiguration() {
            instance = Config()
        }
    }

    fun initialize(loader: ConfigFileLoader) {
        bfgLog.debug(TAG, "STARTUP: initialize called")
        val launchState = LaunchStateTracker.launchState
        // Loading happens only while configRoot is null; a second initialize on the same object
        // just republishes it.
        if (needToLoadData()) {
            // The cache is skipped on an upgrade launch so a new bundled file replaces data cached
            // by an earlier install.
            if (haveCachedData() && launchState != LaunchStateTracker.LaunchState.UPGRADE) {
                loadFromCache()
                // On the cache path the override file is re-read but not re-applied, since the
                // cached root was written after applyOverrides; overrideRoot still feeds the
                // precedence checks in applyStartupSettings.
                loadOverrideFile(loader)
            } else {
                val encryptedConfig = loader.contentsOfEncryptedConfigFileAsString
                val configFileContents =
                    if (encryptedConfig.isNotEmpty())
                        encryptedConfig
                    else
                        loader.contentsOfConfigFileAsString

                // Empty contents make this throw IOException, aborting initialize before the
                // override file is read.
                loadFromConfigFile(configFileContents)
                loadOverrideFile(loader)

                logJsonReport()
                // Do this *after* we print the initial report
                validateRequiredFields()
                // Validation runs on the root as parsed, before defaults and override values are
                // merged in.
                populateOmittedOptionalFieldsWithTheirDefaultValues()
                applyOverrides()
                // The cache stores the merged result, which is what the cache path reads back.
                writeToCache()
            }
        }

        // Runs even when no loading took place.
        instance = this
        bfgLog.debug(TAG, "STARTUP: initialize completed")
    }

    /**
     * Reads the whole cached root from disk just to test for presence; loadFromCache reads it a
     * second time.
     */
    private fun haveCachedData(): Boolean = cache.readConfigRootFromDisk() != null

    private fun loadFromCache() {
        bfgLog.debug(TAG, "Loading values from cache")
        configRoot = cache.readConfigRootFromDisk()
        val cachedRaveConfig = cache.readRaveSettingsFromDisk()
        // A missing cached rave section yields an empty RaveConfig rather than null.
        raveConfig = if (cachedRaveConfig != null) cachedRaveConfig else RaveConfig()
    }

    private fun logJsonReport() {
        if (shouldLogReport()) {
            val reporter = JsonReporter()
            reporter.configRoot = configRoot
            reporter.overrideRoot = overrideRoot
            val stringsToLog: List<String> = reporter.generateReportStrings()
            for (line in stringsToLog) {
                bfgLog.debug(TAG, line)
            }
        }
    }

    /**
     * A non-null override flag wins over the base flag: override false with base true gives false,
     * and with neither set the result is false.
     */
    private fun shouldLogReport(): Boolean = (overrideRoot?.debuggingConfig?._logJsonReport ?: configRoot?.debuggingConfig?.logJsonReport ?: false)

    private fun writeToCache() {
        // Nothing is written while configRoot is null, so rave settings are never cached on their
        // own.
        if (configRoot != null) {
            cache.writeConfigRootToDisk(configRoot!!)
            cache.writeRaveSettingsToDisk(raveConfig)
        }
    }

    private fun loadFromConfigFile(fileContents: String) {
        if (fileContents.isNotEmpty()) {
            bfgLog.debug(TAG, "Loading values from bfg_config.json")
            configRoot = createConfigRootFromString(fileContents, ConfigFileLoader.filename)
            raveConfig = loadRaveSettingsFromString(fileContents, ConfigFileLoader.filename, false)
        } else {
            throw IOException("Couldn't load bfg_config.json file - required for Big Fish SDK initialization")
        }
    }

    private fun populateOmittedOptionalFieldsWithTheirDefaultValues() {
        configRoot?.populateOmittedOptionalFieldsWithTheirDefaultValues()
    }

    /**
     * Malformed JSON is rethrown as JSONException naming the file; a null parse result leaves the
     * root null, which validateRequiredFields rejects on a fresh load.
     */
    private fun createConfigRootFromString(fileContents: String, fileName: String): ConfigRoot? {
        try {
            val moshi = Moshi.Builder().build()
            return moshi.adapter(ConfigRoot::class.java).fromJson(fileContents)
        } catch (e: JsonEncodingException) {
            throw JSONException("Could not read $fileName.json because it was malformed (invalid) JSON")
        }
    }

    /**
     * Copies every key of the top-level "rave" object unchanged; if "rave" exists but is not an
     * object, nothing is copied and no error is raised.
     */
    private fun loadRaveSettingsFromString(fileContents: String, fileName: String, isOverrideFile: Boolean): RaveConfig {
        val config = RaveConfig()

        // we deliberately don't try and deserialize what's in here --
        // we want to take what was handed in and make it available wholesale, as-is.
        try {
            val json = JSONObject(fileContents)
            val raveJsonObject = json.get("rave")
            if (raveJsonObject is JSONObject) {
                for (key in raveJsonObject.keys()) {
                    config.raveSettings[key] = raveJsonObject.get(key)
                }
            }
        } catch (e: Exception) {
            if (!isOverrideFile) {
                throw JSONException("Exception parsing rave section from $fileName.json. Exception is $e")
            }
            // otherwise ignore it -- the override file need not have a "rave" section.
        }

        return config
    }

    private fun loadOverrideFile(configFileLoader: ConfigFileLoader) {
        val fileContents = configFileLoader.contentsOfOverrideFileAsString
        // A null or empty override file clears both override fields, so no stale override survives
        // a reload.
        if (fileContents != null && fileContents.isNotEmpty()) {
            overrideRoot = createConfigRootFromString(fileContents, ConfigFileLoader.overrideFilename)
            overrideRaveConfig = loadRaveSettingsFromString(fileContents, ConfigFileLoader.overrideFilename, true)
        } else {
            overrideRoot = null
            overrideRaveConfig = null
        }
    }

    fun applyStartupSettings(startupSettings: StartupSettings) {
        // The non-short-circuit or makes both helpers run; with || a change to the AppsFlyer flag
        // would skip the core-config update.
        if (applyStartupSettingsToAppsflyerConfig(startupSettings) or applyStartupSettingsToCoreConfig(startupSettings)) {
            writeToCache()
        }
    }

    private fun applyStartupSettingsToAppsflyerConfig(startupSettings: StartupSettings): Boolean {
        var madeAChange: Boolean

        val appsFlyerConfigUrlValue: Boolean? = isAppsFlyerEnabled(startupSettings)
        val appsFlyerOverrideValue: Boolean? = getAppsFlyerOverrideValue()
        val appsFlyerConfigValue = getAppsFlyerConfigValue()
        // Precedence is override, then network, then base: base true with network false and no
        // override gives false, while override true gives true regardless.
        val finalValue = calculateFinalValue(appsFlyerConfigValue, appsFlyerConfigUrlValue, appsFlyerOverrideValue)

        // The listener fires and a change is reported only when the merged value differs from the
        // current one.
        if (finalValue != appsFlyerConfigValue) {
            setAppsFlyerEnabledValue(finalValue)
            appsFlyerListener?.onSettingsChanged()
            madeAChange = true
        } else {
            madeAChange = false
        }

        return madeAChange
    }

    private fun calculateFinalValue(baseValue: Boolean, networkValue: Boolean?, overrideValue: Boolean?): Boolean = overrideValue ?: networkValue ?: baseValue

    private fun isAppsFlyerEnabled(startupSettings: StartupSettings): Boolean? {
        // Takes the first vendor entry named appsflyer, ignoring case; no such entry or no setting
        // gives null, otherwise DateUtils decides from its start and end datetimes.
        val networkValue = startupSettings.vendors.firstOrNull { it.vendor.equals("appsflyer", ignoreCase = true) }?.setting?.let {
            val startDatetime = it.startDatetime
            val endDatetime = it.endDatetime
            DateUtils().isDateEnabled(startDatetime, endDatetime)
        }
        return networkValue
    }

    private fun getAppsFlyerOverrideValue(): Boolean? = overrideRoot?.appsFlyerConfig?._isEnabled

    /**
     * Reads through the accessor, so with no configRoot this is the value of a default
     * AppsFlyerConfig.
     */
    private fun getAppsFlyerConfigValue(): Boolean = appsFlyerConfig.isEnabled()

    private fun setAppsFlyerEnabledValue(newValue: Boolean) {
        configRoot?.appsFlyerConfig?._isEnabled = newValue
    }

    private fun applyStartupSettingsToCoreConfig(startupSettings: StartupSettings): Boolean {
        var madeAChange: Boolean

        val customEventsConfigUrlValue: Boolean? = customEventsEnabled(startupSettings)
        val customEventsOverrideValue = getCustomEventsOverrideValue()
        val customEventsConfigValue = getCustomEventsConfigValue()
        val finalValue = calculateFinalValue(customEventsConfigValue, customEventsConfigUrlValue, customEventsOverrideValue)

        if (finalValue != customEventsConfigValue) {
            configRoot?.coreConfig?._customEventsEnabled = finalValue
            madeAChange = true
        } else {
            madeAChange = false
        }

        return madeAChange
    }

    private fun customEventsEnabled(startupSettings: StartupSettings): Boolean? {
        // A null percentage gives null, meaning no network value; 100 gives true and any other
        // value, such as 50, gives false.
        return startupSettings.reportingPercentage?.let { it == 100 }
    }

    private fun getCustomEventsOverrideValue(): Boolean? = overrideRoot?.coreConfig?._customEventsEnabled

    private fun getCustomEventsConfigValue(): Boolean = coreConfig.customEventsEnabled

    private fun validateRequiredFields() {        // throws if missing required fields
        // Throws when nothing was parsed, then checks the root's required fields and the rave
        // section.
        val cr = configRoot ?: throw JSONException("Could not parse the bfg_config.json file - no configuration was read")
        cr.validateRequiredFields()
        raveConfig.validate()
    }

    private fun applyOverrides() {
        // Each override is applied only if the override file supplied it.
        overrideRoot?.let { configRoot?.applyOverrideValues(it) }
        overrideRaveConfig?.let { raveConfig.applyOverrideValues(it) }
    }

    private fun needToLoadData(): Boolean = configRoot == null

    /**
     * With no root, each read builds a new default object, so changes made to it are lost.
     */
    val debuggingConfig
        get() = configRoot?.debuggingConfig ?: DebuggingConfig()

    val internalSDKDebuggingConfig
        get() = configRoot?.internalSDKDebuggingConfig ?: InternalSDKDebuggingConfig()

    val tackleboxMarketingConfig
        get() = configRoot?.tackleboxMarketingConfig ?: TackleboxMarketingConfig()

    val coreConfig
        get() = configRoot?.coreConfig ?: CoreConfig()

    val userAuthenticationConfig
        get() = configRoot?.userAuthenticationConfig ?: UserAuthenticationConfig()

    val appsFlyerConfig
        get() = configRoot?.appsFlyerConfig ?: AppsFlyerConfig()

    val gdprConfig
        get() = configRoot?.gdprConfig ?: GdprConfig()

    val zendeskConfig
        get() = configRoot?.zendeskConfig ?: ZendeskConfig()

    val raveConfigSettings: Map<String, Any>
        get() = raveConfig.raveSettings

    /**
     * Only one listener is kept; setting another replaces the previous one.
     */
    fun setAppsFlyerConfigChangeListener(listener: AppsflyerConfigChangeListener) {
        appsFlyerListener = listener
    }
}
