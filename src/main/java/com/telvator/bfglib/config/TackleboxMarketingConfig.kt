/*
 * A Moshi-mapped config section holding one optional game service identifier, exposed as a
 * non-null string and able to take values from an override instance.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TackleboxMarketingConfig(
    @Json(name = GAME_SERVICE_IDENTIFIER) internal var _gameServiceIdentifier: String? = null
) {

    /**
     * Returns the empty string when the key was absent or null in the JSON, so callers never see
     * null.
     */
    val gameServiceIdentifier: String
        get() {
            return _gameServiceIdentifier ?: ""
        }

    //----------------------------------------------------
    // Helper code -- DO NOT MODIFY
    //----------------------------------------------------

    fun applyOverrideValues(tackleboxMarketingOverride: TackleboxMarketingConfig){
        // Only a non-null override replaces the current value, in place; a null override leaves it
        // as it was.
        tackleboxMarketingOverride._gameServiceIdentifier?.let {
            _gameServiceIdentifier = it
        }
    }

    companion object {
        const val SECTION_NAME = "tacklebox_marketing"
        const val GAME_SERVICE_IDENTIFIER = "game_service_identifier"
    }
}
