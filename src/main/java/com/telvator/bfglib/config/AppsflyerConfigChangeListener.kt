/*
 * A single no-argument callback for code that must react when settings change.
 */
package com.telvator.bfglib.config

interface AppsflyerConfigChangeListener {
    fun onSettingsChanged()
}
