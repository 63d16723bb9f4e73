package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

/**
 * The wire contract of the pro live service: its JSON replies are read strictly through these
 * helpers, so a field of the wrong kind never passes as a default.
 */
internal object ProLiveWire {
    /** Session states after which the live session does not come back. */
    private val endedStates = setOf("ended", "completed", "revoked", "abandoned", "expired", "failed")

    /** Parses a JSON text that must be an object. */
    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /** The string at [name]; null when it is absent, JSON null or not a string. */
    fun string(data: JsonObject, name: String): String? =
        data[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /** The whole number at [name]; fails when it is absent, not a number or has a fraction. */
    fun integer(data: JsonObject, name: String): Long {
        val element = data[name]
        check(element != null && element.isJsonPrimitive && element.asJsonPrimitive.isNumber) { "缺少整数字段 $name" }
        val value = element.asBigDecimal
        check(value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) { "字段 $name 不是整数" }
        return value.longValueExact()
    }

    /** A UUID in its canonical lower-case form; fails for null and for lenient spellings. */
    fun uuid(value: String?): String {
        val text = requireNotNull(value)
        val canonical = UUID.fromString(text).toString()
        check(canonical.equals(text, ignoreCase = true))
        return canonical
    }

    /** One transcript segment, or null when any of its fields is missing or malformed. */
    fun segment(item: JsonObject): ProTranscriptSegment? = runCatching {
        val final = item["final"]
        check(final != null && final.isJsonPrimitive && final.asJsonPrimitive.isBoolean)
        ProTranscriptSegment(
            providerEpoch = uuid(string(item, "provider_epoch")),
            id = requireNotNull(string(item, "segment_id")),
            revision = integer(item, "revision"),
            final = final.asBoolean,
            startMs = integer(item, "start_ms"),
            endMs = integer(item, "end_ms"),
            text = string(item, "text").orEmpty(),
        )
    }.getOrNull()

    /** The segments of a session snapshot; malformed ones are left out. */
    fun snapshotSegments(value: JsonObject): List<ProTranscriptSegment> =
        value.getAsJsonArray("segments")
            ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.let { segment(it.asJsonObject) } }
            .orEmpty()

    /** The phase shown for a session [state]; a stale session is never live. */
    fun phase(state: String?, stale: Boolean, stopping: Boolean): ProLiveSessionPhase = when {
        state in endedStates -> ProLiveSessionPhase.ENDED
        stopping -> ProLiveSessionPhase.STOPPING
        state == "live" && !stale -> ProLiveSessionPhase.LIVE
        else -> ProLiveSessionPhase.WAITING
    }
}
