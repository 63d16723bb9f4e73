/*
 * Gson serializer that writes a preparation request as one flat JSON object: the session request's
 * own fields at top level, then the reimport keys, rather than a nested request.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class RecordingReimportPreparationRequestAdapter : JsonSerializer<RecordingReimportPreparationRequest> {
    // Serializes the session request with its sixth property (confirm_long_recording) reset, then adds the reimport fields.
    override fun serialize(
        src: RecordingReimportPreparationRequest,
        type: Type,
        context: JsonSerializationContext,
    ): JsonElement = context.serialize(
        src.request.copy(confirmLongRecording = null)
    ).asJsonObject.apply {
        // Written only when true, so a false flag leaves the key out entirely.
        if (src.recoverLocalPending) addProperty("recover_local_pending", true)
        // A null value adds no key: expectedManifestHash = null emits nothing, not a JSON null.
        src.expectedManifestHash?.let { addProperty("expected_manifest_hash", it) }
        src.sourceInstanceLocator?.let { addProperty("source_instance_locator", it) }
    }
}
