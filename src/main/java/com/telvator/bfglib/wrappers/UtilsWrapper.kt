/*
 * Gives instance-style access to bfgUtils helpers and a stream-to-bytes copy, through one shared
 * instance.
 */
package com.telvator.bfglib.wrappers

import com.telvator.bfglib.bfgutils.bfgUtils
import java.io.ByteArrayOutputStream
import java.io.InputStream

class UtilsWrapper {
    fun getUniqueIdentifier(): String? = bfgUtils.getUniqueIdentifier()

    fun dataFromInputStream(inputStream: InputStream, bufferSize: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the caller's stream even when copying throws, so the stream cannot be read
        // after this call.
        inputStream.use { it.copyTo(out, bufferSize) }
        return out.toByteArray()
    }

    /**
     * VAR_SERVER is serverDomain, or defaultServer when that is empty.
     */
    fun replaceURLKeywords(serverDomain: String, defaultServer: String, url: String): String =
        bfgUtils.replaceURLKeywords(null, if (serverDomain.isEmpty()) defaultServer else serverDomain, url, null)

    companion object {
        private val instance = UtilsWrapper()

        fun getInstance(): UtilsWrapper = instance
    }
}
