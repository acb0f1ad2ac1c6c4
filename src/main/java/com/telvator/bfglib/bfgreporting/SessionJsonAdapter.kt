/*
 * Converts a Session to and from a JSON object with the keys session_start, session_end,
 * session_end_type, session_id and session_recorded, the last of which holds eventReported. Field
 * adapters come from the supplied Moshi. Reading collects each known key into a nullable local and
 * skips unknown keys. It then builds the Session, throwing if any value is null or any key is
 * missing. Writing emits all five keys in a fixed order.
 */
package com.telvator.bfglib.bfgreporting

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
  /**
   * The position of each name is the index selectName returns below, so this order must match the
   * when branches 0 to 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session_start",
      "session_end", "session_end_type", "session_id", "session_recorded")

  /**
   * javaPrimitiveType gives the primitive long adapter. The last argument names the property in
   * error messages.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "sessionStart")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "sessionEndType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "eventReported")

  override fun toString(): String = "GeneratedJsonAdapter(Session)"

  override fun fromJson(reader: JsonReader): Session {
    var sessionStart: Long? = null
    var sessionEnd: Long? = null
    var sessionEndType: String? = null
    var sessionId: String? = null
    var eventReported: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns -1 for a name not in options. A repeated key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          sessionStart = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionStart",
              "session_start", reader)
        }
        1 -> {
          sessionEnd = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionEnd",
              "session_end", reader)
        }
        2 -> {
          sessionEndType = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("sessionEndType", "session_end_type", reader)
        }
        3 -> {
          sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
              "session_id", reader)
        }
        4 -> {
          eventReported = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "eventReported", "session_recorded", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every property is required. An absent key throws with both the Kotlin and the JSON name, for
    // example sessionId and session_id.
    return Session(
        sessionStart = sessionStart ?: throw Util.missingProperty("sessionStart", "session_start",
            reader),
        sessionEnd = sessionEnd ?: throw Util.missingProperty("sessionEnd", "session_end", reader),
        sessionEndType = sessionEndType ?: throw Util.missingProperty("sessionEndType",
            "session_end_type", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
        eventReported = eventReported ?: throw Util.missingProperty("eventReported",
            "session_recorded", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Session?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_start")
    longAdapter.toJson(writer, value_.sessionStart)
    writer.name("session_end")
    longAdapter.toJson(writer, value_.sessionEnd)
    writer.name("session_end_type")
    stringAdapter.toJson(writer, value_.sessionEndType)
    writer.name("session_id")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("session_recorded")
    booleanAdapter.toJson(writer, value_.eventReported)
    writer.endObject()
  }
}
