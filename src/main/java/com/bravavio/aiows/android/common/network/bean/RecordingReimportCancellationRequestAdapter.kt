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
        // The session request goes as it is; it carries no session id to clear.
        src.full?.let { return context.serialize(it) }
        // Reaching here means full is null, so locator is non-null.
        return context.serialize(src.locator)
    }
}
