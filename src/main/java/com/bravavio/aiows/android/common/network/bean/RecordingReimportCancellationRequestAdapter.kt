package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * Serializes the single populated field directly, so the body carries no wrapper object.
 */
class RecordingReimportCancellationRequestAdapter : JsonSerializer<RecordingReimportCancellationRequest> {
    override fun serialize(
        src: RecordingReimportCancellationRequest,
        type: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // Exactly one of the two forms must be present.
        require((src.full == null) != (src.locator == null))
        // Clears sessionId before sending, so that field is omitted from the body under Gson's
        // default null-skipping.
        src.full?.let { return context.serialize(it.copy(sessionId = null)) }
        // Reaching here means full is null, so locator is non-null.
        return context.serialize(src.locator)
    }
}
