package com.bravavio.aiows.android.home.aichat

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Keeps a task status as its raw wire string so unknown values still parse;
 * a non-string value is skipped and read as null.
 */
class ChatTaskStatusWireAdapter : TypeAdapter<String?>() {
    /**
     * Only a JSON string is kept; numbers, objects and null are consumed with skipValue so the
     * reader stays positioned for the next field.
     */
    override fun read(input: JsonReader): String? =
            if (input.peek() == JsonToken.STRING) input.nextString() else {
                input.skipValue()
                null
            }

    override fun write(output: JsonWriter, value: String?) {
        // A null value is written as JSON null.
        output.value(value)
    }
}
