/*
 * Reads and writes integer values in the parent activity's private preferences, which it looks up
 * through bfgManager on first use and then caches in sharedPreferences. Until a parent activity is
 * available, getInt returns the given default and putInt drops the value.
 */
package com.telvator.bfglib.bfgutils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.telvator.bfglib.bfgManager

class BfgSharedPreferences {
    /**
     * Once this is set, whether by the getter or from outside, the getter skips the activity
     * lookup.
     */
    var sharedPreferences: SharedPreferences? = null

    fun getInt(key: String, defaultValue: Int): Int {
        val prefs = preferencesDependency
        return prefs?.getInt(key, defaultValue) ?: defaultValue
    }

    fun putInt(key: String, value: Int) {
        val prefs = preferencesDependency
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    // Lazily resolves the preferences of the parent activity
    private val preferencesDependency: SharedPreferences?
        @SuppressLint("UseKtx") get() {
            if (sharedPreferences == null) {
                val parentActivity = bfgManager.getParentViewController()
                if (parentActivity != null) {
                    sharedPreferences = parentActivity.getPreferences(Context.MODE_PRIVATE)
                }
            }
            return sharedPreferences
        }
}
