/*
 * Gson deserializer for a recovery hint that returns null, never throwing, when the element is
 * missing, JSON null, or fails to parse.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import java.lang.reflect.Type

/** 单条恢复提示损坏时解析为 null，不抛出异常 */
class RecordingSessionRecoveryHintAdapter : JsonDeserializer<RecordingSessionRequest> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): RecordingSessionRequest? {
        // Without a context nothing can delegate parsing, so that case also yields null.
        if (json == null || json.isJsonNull || context == null) return null
        return runCatching {
            context.deserialize<RecordingSessionRequest>(json, RecordingSessionRequest::class.java)
        }.getOrNull()
    }
}
