/*
 * Passes messages, custom keys and exceptions to one shared bfgCrashlytics instance through
 * static, JVM-callable methods. Both log and setCustomKey first try to tag reports with the
 * current Rave id and cache it once found, while logCSharpException skips that step. Typed keys
 * arrive as strings plus a type name and are converted before storing.
 */
package com.telvator.bfgunityandroid

import com.telvator.bfglib.bfgreporting.bfgCrashlytics
import com.telvator.bfglib.bfgreporting.bfgRave
import com.telvator.bfglib.bfgutils.bfgLog

class CrashlyticsWrapper {
    companion object {

        val crashlytics: bfgCrashlytics = bfgCrashlytics.getInstance()
        private const val TAG = "CrashlyticsWrapper"
        /**
         * Stays null until currentRaveId returns an id, so the lookup repeats on each call until
         * then.
         */
        private var userId: String? = null

        @JvmStatic
        fun log(message: String) {
            ensureUserIdIsSet()
            crashlytics.log(message)
        }

        @JvmStatic
        fun logCSharpException(errorCode: String, errorMessage: String, stackTrace: String) {
            crashlytics.setCustomKey("errorCode", errorCode)
            crashlytics.setCustomKey("exStackTrace", stackTrace)
            // Only the message becomes a new exception, so the supplied stack trace travels solely
            // in the custom key set above.
            val e = RuntimeException(errorMessage)
            crashlytics.recordException(e)
        }

        @JvmStatic
        fun setCustomKey(key: String, valueType: String, value: String) {
            ensureUserIdIsSet()
            try {
                // For example, "Int32" with "12" stores Int 12, while "abc" throws a
                // NumberFormatException that the catch below logs; "Boolean" never throws, and
                // "yes" stores false.
                when (valueType) {
                    "Boolean" -> crashlytics.setCustomKey(key, value.toBoolean())
                    "Double" -> crashlytics.setCustomKey(key, value.toDouble())
                    "Single" -> crashlytics.setCustomKey(key, value.toFloat())
                    "Int32" -> crashlytics.setCustomKey(key, value.toInt())
                    "Int64" -> crashlytics.setCustomKey(key, value.toLong())
                    "String" -> crashlytics.setCustomKey(key, value)
                    else -> bfgLog.w(TAG, "setCustomKey: Unsupported data type of $valueType for '$key'")
                }
            } catch (e: Exception) {
                bfgLog.w(TAG, "Invalid data type ($valueType) passed from Unity setCustomKey method.")
            }
        }

        // Lazily tags crash reports with the current Rave id once it is known.
        private fun ensureUserIdIsSet() {
            if (userId == null) {
                userId = bfgRave.sharedInstance().currentRaveId()
                if (userId != null) {
                    crashlytics.setUserId(userId!!)
                }
            }
        }
    }
}
