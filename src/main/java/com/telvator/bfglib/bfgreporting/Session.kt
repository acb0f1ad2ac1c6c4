package com.telvator.bfglib.bfgreporting

import com.squareup.moshi.JsonClass
import com.telvator.bfglib.cache.CacheObject

/**
 * The last session as SessionEndEventRecovery keeps it on disk. Its Moshi adapter is the
 * checked-in SessionJsonAdapter, so the generator is named and codegen leaves the class alone.
 */
@JsonClass(generateAdapter = true, generator = "SessionJsonAdapter")
class Session(
    var sessionStart: Long,
    var sessionEnd: Long,
    var sessionEndType: String,
    var sessionId: String,
    var eventReported: Boolean
) : CacheObject {
    override fun populateMissingValuesWithDefaults() {
    }
}
