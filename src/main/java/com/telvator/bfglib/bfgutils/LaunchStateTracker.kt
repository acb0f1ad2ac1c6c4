package com.telvator.bfglib.bfgutils

import android.content.pm.PackageManager
import com.telvator.bfglib.bfgManager

/**
 * Tells a first launch or the first launch of a new version from any other. The version code of
 * the last launch whose first session ended is kept in the parent activity's preferences.
 */
object LaunchStateTracker {
    enum class LaunchState { FIRST_LAUNCH, UPGRADE, NORMAL }

    private const val LAST_LAUNCHED_VERSION = "bfg_last_launched_version"
    private const val NEVER_LAUNCHED = -1

    private val preferences = BfgSharedPreferences()
    private var knownState: LaunchState? = null

    val launchState: LaunchState
        get() {
            knownState?.let { return it }
            val lastVersion = preferences.getInt(LAST_LAUNCHED_VERSION, NEVER_LAUNCHED)
            val state = when (lastVersion) {
                NEVER_LAUNCHED -> LaunchState.FIRST_LAUNCH
                currentVersionCode() -> LaunchState.NORMAL
                else -> LaunchState.UPGRADE
            }
            // Known only once the preferences can be read.
            if (preferences.sharedPreferences != null) {
                knownState = state
            }
            return state
        }

    fun firstLaunchEnded() {
        preferences.putInt(LAST_LAUNCHED_VERSION, currentVersionCode())
        if (preferences.sharedPreferences != null) {
            knownState = LaunchState.NORMAL
        }
    }

    private fun currentVersionCode(): Int {
        val activity = bfgManager.getParentViewController() ?: return 0
        return try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}
