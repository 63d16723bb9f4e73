/*
 * Gson adapter that reads a meeting time through MeetingTimeCodec.toEpochMillis and writes a Long
 * back as a plain number.
 */
package com.bravavio.aiows.android.common.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Gson 类型适配器：把会议时间（epoch 数字或 ISO 日期时间串）解码为 epoch 毫秒。
 */
class MeetingTimeAdapter : TypeAdapter<Long>() {

    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Long? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        // Numbers are read with nextString, so both forms reach the same codec; other tokens are
        // skipped and give null.
        JsonToken.NUMBER, JsonToken.STRING -> MeetingTimeCodec.toEpochMillis(reader.nextString())
        else -> { reader.skipValue(); null }
    }
}
