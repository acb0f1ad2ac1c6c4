package com.telvator.bfglib.cache

import android.content.Context
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.wrappers.ManagerWrapper
import com.telvator.bfglib.wrappers.UtilsWrapper
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset

/**
 * The DiskCache class is a general facility for persisting model object representations to disk as
 * as JSON strings.
 *
 * @param T The type of objects to be stored. T is required to inherit from CacheObject to
 * conform with Bfgle caching practices.
 *
 * @constructor A new DiskCache instance.
 *
 * @param cacheName The name for the cache on disk.
 */
class DiskCache<T : CacheObject> (private val cacheName: String, private val clazz: Class<T>) {

    private val tag = "DiskCache"

    /**
     * Writes the specified object to disk as a JSON string
     *
     * @param objectToWrite The object to write to disk
     */
    fun writeToDisk(objectToWrite: T) {
        // Without an application context there is nowhere to write, so the object is dropped and
        // only an error is logged.
        val context = ManagerWrapper.getInstance().baseContext
        if (context == null) {
            bfgLog.e(tag,
                     "Can't write to cache $cacheName because our context is null - has the SDK been initialized?")
            return
        }

        // A null result means serialization threw. In that case no file is opened, so any earlier
        // cache file stays untouched.
        val jsonToWrite = convertObjectToJSONString(objectToWrite)
        if (jsonToWrite != null) {
            try {
                // MODE_PRIVATE replaces any existing file of this name, so each write leaves
                // exactly one JSON document, not appended ones.
                val fileOutputStream = context.openFileOutput(cacheName,
                                                              Context.MODE_PRIVATE)

                val outputStreamWriter = OutputStreamWriter(fileOutputStream, "UTF-8")
                try {
                    outputStreamWriter.write(jsonToWrite)
                }
                finally {
                    // The writer is closed before the underlying stream so its buffered characters are
                    // flushed into the file first.
                    outputStreamWriter.close()
                    fileOutputStream.close()
                }
            }
            catch (e: IOException) {
                bfgLog.e(tag,
                         "Couldn't read file for cache: $cacheName")
            }
        }
        else {
            bfgLog.e(tag,
                     "Couldn't convert to JSON data for cache $cacheName")
        }
    }

    /**
     * Reads a cache file from disk and (if valid), returns its contents to the caller
     *
     * @return An instance of T if the cache file exists on disk and could be parsed successfully
     */
    fun readFromDisk(): T? {
        var object_: T? = null

        val context = ManagerWrapper.getInstance().baseContext
        if (context == null) {
            bfgLog.e(tag,
                     "Can't read from cache $cacheName because our context is null - has the SDK been initialized?")
            return object_
        }

        var cacheJSONString: String?
        try {
            // A cache that was never written makes openFileInput throw FileNotFoundException, an
            // IOException. That case is handled below as an ordinary miss.
            val fileInputStream = context.openFileInput(cacheName)
            val jsonData = UtilsWrapper.getInstance().dataFromInputStream(fileInputStream,
                                                                          1024)
            // Decoded as UTF-8 to match the encoding used by writeToDisk.
            cacheJSONString = String(jsonData,
                                     Charset.forName("UTF-8"))
        }
        catch (e: IOException) {
            // Logged only at debug level because a missing file is the normal first-run state; the
            // caller just receives null.
            bfgLog.debug(tag,
                         "Unable to find the $cacheName cache")
            cacheJSONString = null
        }

        if (cacheJSONString != null) {
            object_ = convertJSONStringToObject(cacheJSONString)
            if (object_ == null) {
                bfgLog.e(tag,
                         "Unable to parse cache $cacheName after reading it from file.")
            }
            // Runs only on a successfully parsed object, so fields absent from older JSON receive
            // defaults before the caller sees them.
            object_?.populateMissingValuesWithDefaults()
        }

        return object_
    }

    /**
     * Converts a properly formatted JSON string to an instance of T
     *
     * @param jsonString The JSON string to convert into a model object
     *
     * @return An instance of T if the specified JSON string could be parsed successfully
     */
    private fun convertJSONStringToObject(jsonString: String): T? {
        return try {
            val moshi = Moshi.Builder().build()
            moshi.adapter(clazz).fromJson(jsonString)
        }
        catch (e: JsonEncodingException) {
            // Malformed JSON yields null here, which readFromDisk reports as an unparseable cache.
            null
        }
        catch (e: JsonDataException) {
            // JSON whose fields do not match T is likewise reported as an unparseable cache.
            null
        }
    }

    /**
     * Converts an object of type T into a JSON string
     *
     * @param objectToConvert The object to convert into a JSON string
     *
     * @return The JSON representation of objectToConvert, if parsing succeeds. Null if parsing fails.
     */
    private fun convertObjectToJSONString(objectToConvert: T): String? {
        return try {
            val moshi = Moshi.Builder().build()
            moshi.adapter(clazz).toJson(objectToConvert)
        }
        catch (e: Exception) {
            // Any serialization failure becomes null, so writeToDisk logs the failure instead of
            // throwing.
            null
        }
    }
}
