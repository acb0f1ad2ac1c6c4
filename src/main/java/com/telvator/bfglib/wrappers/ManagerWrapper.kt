package com.telvator.bfglib.wrappers

import android.content.Context
import com.telvator.bfglib.bfgManager

/**
 * The manager's context (its root activity), also while its setup is still running; null before
 * initializeWithActivity.
 */
class ManagerWrapper {
    val baseContext: Context?
        get() = bfgManager.getParentViewController()

    companion object {
        private val instance = ManagerWrapper()

        fun getInstance(): ManagerWrapper = instance
    }
}
