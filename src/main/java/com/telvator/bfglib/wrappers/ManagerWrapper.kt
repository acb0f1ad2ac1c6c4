package com.telvator.bfglib.wrappers

import android.content.Context
import com.telvator.bfglib.bfgManager

/**
 * The manager's context, for code that must run before or without an initialized manager.
 */
class ManagerWrapper {
    val baseContext: Context?
        get() = if (bfgManager.isInitialized()) bfgManager.getBaseContext() else null

    companion object {
        private val instance = ManagerWrapper()

        fun getInstance(): ManagerWrapper = instance
    }
}
