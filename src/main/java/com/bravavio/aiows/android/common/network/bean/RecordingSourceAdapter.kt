/*
 * Gson adapter that keeps a recording source as a plain Int, and accepts only values that match a
 * RecordingSource entry on both read and write.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * `Int?` <-> Gson number. Unknown wire values read as null; writing one throws.
 */
class RecordingSourceAdapter : TypeAdapter<Int?>() {
    override fun read(reader: JsonReader): Int? {
        // Strings, nulls and other non-numbers are skipped, which keeps the reader in place, and
        // are read as null.
        if (reader.peek() != JsonToken.NUMBER) {
            reader.skipValue()
            return null
        }
        val raw = reader.nextString().toIntOrNull() ?: return null
        return RecordingSource.fromWire(raw)?.wireValue
    }

    override fun write(writer: JsonWriter, value: Int?) {
        if (value != null && RecordingSource.fromWire(value) == null) {
            throw IllegalArgumentException("invalid_recording_source")
        }
        writer.value(value)
    }
}
