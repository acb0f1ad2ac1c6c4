/*
 * Writes a map as JSON text through a buffered writer held in outStream. serialize opens the
 * writer and walks the map through serializeStream, which dispatches each value by type and
 * recurses into lists and nested maps; serialize then flushes, closes and clears the writer. The
 * write helpers reach outStream through safe calls, so a direct serializeStream call made outside
 * serialize writes nothing. Exceptions are logged and not rethrown.
 */
package com.telvator.bfglib.bfgutils

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.OutputStreamWriter

// Minimal JSON serializer writing a map to a file or stream
class JsonFileParser {
    private val bufferSize = 4096 // buffer size for file writing
    private var outStream: BufferedWriter? = null

    fun serialize(context: Context, filename: String, jsonDictionary: Map<String, Any>) {
        try {
            val file = File(context.getDir("", Context.MODE_PRIVATE), filename)
            serialize(FileWriter(file), jsonDictionary)
        } catch (e: Exception) {
            bfgLog.e(this.javaClass.simpleName, "Unexpected exception writing dictionary to file", e)
        }
    }

    fun serialize(stream: OutputStreamWriter, jsonDictionary: Map<String, Any>) {
        try {
            outStream = BufferedWriter(stream, bufferSize)
            serializeStream(jsonDictionary)
            // Close runs even if flush throws, and the field is cleared even if close throws, so a
            // later call never starts with a stale writer.
            if (outStream != null) {
                try {
                    outStream!!.flush()
                } finally {
                    try {
                        outStream!!.close()
                    } finally {
                        outStream = null
                    }
                }
            }
            outStream = null
        } catch (e: Exception) {
            bfgLog.e(this.javaClass.simpleName, "Unexpected exception writing dictionary to file", e)
        }
    }

    fun serializeStream(jsonDictionary: Map<String, Any>) {
        try {
            // begin serialization
            bufferChar(OPEN_BRACKET)
            // The flag is false only before the first entry, so a comma goes before every entry
            // but the first: {a=1, b=x} becomes {"a":1,"b":"x"}.
            var firstObject = false
            val iter: Iterator<Map.Entry<String, Any?>> = jsonDictionary.entries.iterator()
            while (iter.hasNext()) {
                val (key, value) = iter.next()
                if (firstObject) bufferChar(COMMA)
                firstObject = true

                serializeKey(key)
                bufferChar(COLON)
                serializeValue(value)
            }
            // end serialization
            bufferChar(CLOSE_BRACKET)

        } catch (e: Exception) {
            // A failure stops output at that point and is logged at debug level; text already
            // buffered is still flushed by serialize.
            bfgLog.d(this.javaClass.simpleName, "Unexpected error while serializing JSON", e)
        }
    }

    private fun serializeKey(key: String) {
        printString(key)
    }

    private fun serializeValue(value: Any?) {
        if (value != null) {
            if (value is String) {
                printString(value)
            } else if (value is Number || value is Boolean) {
                bufferString(value.toString())
            } else if (value is List<*>) {
                printList(value)
            } else if (value is Map<*, *>) {
                printObject(value)
            } else {
                // Any other type is written as the quoted text "Unknown data type", so the output
                // still has a value in that position.
                bufferString("\"Unknown data type\"")
            }
        } else {
            bufferString("null")
        }
    }

    private fun printString(value: String) {
        bufferChar(DOUBLE_QUOTE)
        for (i in 0..<value.length) {
            val ch = value[i]
            // Strings must account for control characters and escape sequences
            if (ch >= ' ') {
                if (ch == '\"') {
                    bufferChar(ESCAPE_BACKSLASH)
                    bufferChar(DOUBLE_QUOTE)
                } else if (ch == ESCAPE_BACKSLASH) {
                    bufferChar(ESCAPE_BACKSLASH)
                    bufferChar(ESCAPE_BACKSLASH)
                } else if (ch == '/') {
                    bufferChar(ESCAPE_BACKSLASH)
                    bufferChar('/'.code)
                } else {
                    bufferChar(ch.code)
                }
            } else if (ch.code <= 31) {
                // special json rules require these characters to be manually escaped
                bufferChar(ESCAPE_BACKSLASH)
                // Control characters 0 to 31 get a short escape for newline, carriage return, tab
                // and backspace, and a four-digit hex escape otherwise; a form feed, code 12,
                // becomes backslash u000C.
                if (ch == '\n') {
                    bufferChar('n'.code)
                } else if (ch == '\r') {
                    bufferChar('r'.code)
                } else if (ch == '\t') {
                    bufferChar('t'.code)
                } else if (ch == '\b') {
                    bufferChar('b'.code)
                } else {
                    // The backslash is already written, so the format supplies only the u and four
                    // uppercase hex digits.
                    val hexDigits = String.format("u%04X", ch.code)
                    bufferString(hexDigits)
                }
            }
        }
        bufferChar(DOUBLE_QUOTE)
    }

    private fun printList(value: List<*>) {
        bufferChar(OPEN_SQUARE_BRACKET)
        // Same comma rule as serializeStream, and each element recurses through serializeValue, so
        // a list of 1 and a nested list of 2 becomes [1,[2]].
        var first = false
        for (subValue in value) {
            if (first) {
                bufferChar(COMMA)
            }
            first = true
            serializeValue(subValue)
        }
        bufferChar(CLOSE_SQUARE_BRACKET)
    }

    private fun printObject(value: Map<*, *>) {
        // An empty map is written as null, not {}; a non-empty one recurses into serializeStream
        // through an unchecked cast that treats its keys as strings.
        if (!value.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            serializeStream(value as Map<String, Any>)
        } else {
            bufferString("null")
        }
    }

    private fun bufferChar(value: Char) {
        outStream?.write(value.code)
    }

    private fun bufferChar(value: Int) {
        outStream?.write(value)
    }

    private fun bufferString(value: String) {
        outStream?.write(value)
    }

    companion object {
        private const val DOUBLE_QUOTE = '\"'
        private const val COMMA = ','
        private const val COLON = ':'
        private const val ESCAPE_BACKSLASH = '\\'
        private const val OPEN_BRACKET = '{'
        private const val CLOSE_BRACKET = '}'
        private const val OPEN_SQUARE_BRACKET = '['
        private const val CLOSE_SQUARE_BRACKET = ']'
    }
}
