/*
 * Gson adapter that keeps ServerReadAt as a raw JSON string when reading and writing.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ServerReadAtAdapter : TypeAdapter<ServerReadAt>() {
    override fun read(reader: JsonReader): ServerReadAt? {
        // A string wraps its text and JSON null gives ServerReadAt(null); any other token, such as
        // a number, is skipped and returns null.
        return when (reader.peek()) {
            JsonToken.STRING -> ServerReadAt(reader.nextString())
            JsonToken.NULL -> {
                reader.nextNull()
                ServerReadAt(null)
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    override fun write(writer: JsonWriter, value: ServerReadAt?) {
        // A null wrapper and a null inner value both write JSON null.
        val stringValue = value?.value
        if (stringValue == null) {
            writer.nullValue()
        } else {
            writer.value(stringValue)
        }
    }
}
