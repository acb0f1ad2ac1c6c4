/*
 * Fetches startup settings from the server over Volley and applies them across the SDK. The GET
 * request is built from the configured server domain and a template path, then queued. Its success
 * listener hands the body to processResponseString, which parses it with Gson and checks it with
 * jsonIsValid. Only a parsed and valid object reaches distributeResponseValues. Transport, parse
 * and validation failures are only logged, and nothing is applied.
 */
package com.telvator.bfglib.startupsetting

import com.android.volley.Request
import com.android.volley.Response
import com.telvator.bfglib.bfgNotificationUI
import com.telvator.bfglib.bfgnetworking.MockableStringRequest
import com.telvator.bfglib.bfgnetworking.bfgVolley
import com.telvator.bfglib.bfgpurchase.bfgVerification
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.config.Config
import com.telvator.bfglib.wrappers.UtilsWrapper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

internal class StartupSettingsRequestManager(private val volley: bfgVolley) {

    private val tag = "StartupSettingsRequestManager"

    fun requestStartupSettingsAndProcessResult() {
        val urlString = Config.instance.internalSDKDebuggingConfig.mtsServerDomain
        // The configured domain and the VAR_-keyword template path both go to
        // UtilsWrapper.replaceURLKeywords, which builds the final request URL.
        val formattedUrl = UtilsWrapper.getInstance().replaceURLKeywords(
            urlString,
            "https://settings.example", "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION"
        )
        val stringRequest = MockableStringRequest(
            Request.Method.GET, formattedUrl,
            Response.Listener { response -> processResponseString(response) },
            Response.ErrorListener { bfgLog.e(tag, "Error retrieving startup settings from server") })
        volley.addToRequestQueue(stringRequest)
    }

    private fun processResponseString(responseString: String) {
        val startupSettings = convertStringToStartupSettings(responseString)
        // A null object arrives when Gson threw a syntax error, or when the body was empty, since
        // Gson returns null for empty input.
        if (startupSettings == null || !startupSettings.jsonIsValid()) {
            bfgLog.e(tag, "Error converting server response to valid startupSettings object: $responseString")
            return
        }
        distributeResponseValues(startupSettings)
    }

    private fun convertStringToStartupSettings(responseString: String?): StartupSettings? {
        try {
            return Gson().fromJson(responseString, StartupSettings::class.java)
        } catch (ex: JsonSyntaxException) {
            bfgLog.e(tag, "Error connecting to startup: $ex")
        }
        return null
    }

    private fun distributeResponseValues(startupSettings: StartupSettings) {
        // Config is updated first, before notifications are queued or the verification mode
        // changes.
        Config.instance.applyStartupSettings(startupSettings)
        if (startupSettings.notifications.isNotEmpty()) {
            bfgNotificationUI.sharedInstance().addNewNotifications(startupSettings.notifications)
        }
        // A null override leaves the current verification mode untouched.
        if (startupSettings.vModeOverride != null) {
            bfgVerification.setVMode(startupSettings.vModeOverride)
        }
    }
}
