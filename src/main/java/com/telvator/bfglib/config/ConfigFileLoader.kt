package com.telvator.bfglib.config

import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.wrappers.ManagerWrapper
import java.io.IOException

/**
 * Reads the config files packed as raw resources. The product ships its config encrypted as well;
 * that form is not part of this build, so the plain file is the one that runs. Open, so a run can
 * hand Config other contents (as Config.instance can be replaced).
 */
open class ConfigFileLoader {
    open val contentsOfEncryptedConfigFileAsString: String
        get() = ""

    open val contentsOfConfigFileAsString: String
        get() = readRaw(filename) ?: ""

    open val contentsOfOverrideFileAsString: String?
        get() = readRaw(overrideFilename)

    private fun readRaw(name: String): String? {
        val context = ManagerWrapper.getInstance().baseContext ?: return null
        val id = context.resources.getIdentifier(name, "raw", context.packageName)
        if (id == 0) {
            return null
        }
        return try {
            context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            bfgLog.e(TAG, "Unable to read raw resource $name")
            null
        }
    }

    companion object {
        private const val TAG = "ConfigFileLoader"
        const val filename = "bfg_config"
        const val overrideFilename = "bfg_config_override"
    }
}
