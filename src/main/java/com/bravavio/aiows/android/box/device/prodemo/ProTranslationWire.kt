/*
 * Validates a translation payload against the loaded meeting and builds a snapshot that maps final
 * segments to their translated text. Any malformed or out-of-range field fails a check and throws.
 * A valid row is dropped without error when it is not ready, when its segment is not among the
 * final loaded ones, or when its source revision or text differ from that segment. The reported
 * state is then recomputed from how many final segments received a translation.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import java.time.Instant

/** Strict translation wire contract. */
internal object ProTranslationWire {
    private val states = setOf("disabled", "waiting", "translating", "partial", "ready", "failed")
    private val rowStates = setOf("pending", "running", "ready", "failed", "unknown")

    fun decode(data: JsonObject, meeting: ProMeeting): ProTranslationSnapshot {
        val target = ProLiveWire.string(data, "target_language")
        check(target == null || target in ProTranslationLanguages.targets)
        val rawState = ProLiveWire.string(data, "state").orEmpty()
        check(rawState in states)
        val revision = ProLiveWire.integer(data, "revision")
        // Rejects a snapshot whose base cursor is later than the meeting's own cursor.
        check(ProLiveWire.integer(data, "based_on_cursor") <= meeting.cursor)
        // The timestamp is parsed only so that a malformed value throws; it is not stored.
        if (!data["generated_at"].isJsonNull) Instant.parse(ProLiveWire.string(data, "generated_at"))
        val rows = data.getAsJsonArray("segments")
        check(rows.size() <= 1024)
        val loaded = meeting.segments.filter { it.final }
        // Final segments must be unique by provider epoch and id, because translations are keyed
        // by that pair.
        check(loaded.map { it.providerEpoch to it.id }.toSet().size == loaded.size)
        val translated = mutableMapOf<Pair<String?, String>, String>()
        val producedKeys = mutableSetOf<Triple<String?, String, Long>>()
        rows.forEach { item ->
            val row = item.asJsonObject
            val providerEpoch = ProLiveWire.uuid(ProLiveWire.string(row, "provider_epoch"))
            val segmentId = requireNotNull(ProLiveWire.string(row, "segment_id"))
            check(segmentId.isNotBlank() && segmentId.length <= 256)
            val sourceRevision = ProLiveWire.integer(row, "source_revision")
            check(sourceRevision > 0)
            check(ProLiveWire.integer(row, "revision") > 0)
            // Each epoch, segment and source revision triple may appear once; the same segment may
            // still repeat with a different source revision.
            check(producedKeys.add(Triple(providerEpoch, segmentId, sourceRevision)))
            val rowState = ProLiveWire.string(row, "state")
            check(rowState in rowStates)
            val sourceText = requireNotNull(ProLiveWire.string(row, "source_text"))
            check(sourceText.length <= 4096)
            val text = ProLiveWire.string(row, "text")
            // A ready row needs non-blank text of at most 8192 characters; in every other row
            // state, text must be JSON null.
            check(
                if (rowState == "ready") !text.isNullOrBlank() && text.length <= 8192
                else row["text"].isJsonNull
            )
            val source = loaded.find { it.providerEpoch == providerEpoch && it.id == segmentId }
            // Only rows whose source revision and text exactly match the loaded final segment are
            // accepted; a matching segment can take at most one row, since duplicate triples are
            // rejected above.
            if (rowState == "ready" && source != null && source.revision == sourceRevision && source.text == sourceText) {
                translated[providerEpoch to segmentId] = requireNotNull(text)
            }
        }
        check(rawState == "disabled" || target in ProTranslationLanguages.targets)
        check(rawState != "disabled" || rows.size() == 0)
        // Example with three final segments: a server "ready" with two matches becomes "partial",
        // and with no matches becomes "waiting"; three matches keep the server state.
        val state = when {
            rawState == "disabled" -> "disabled"
            translated.isEmpty() && rawState == "ready" -> "waiting"
            translated.isNotEmpty() && translated.size < loaded.size -> "partial"
            else -> rawState
        }
        return ProTranslationSnapshot(
            target = target,
            state = state,
            revision = revision,
            bySegment = loaded.mapNotNull { segment -> translated[segment.providerEpoch to segment.id]?.let { segment to it } }.toMap()
        )
    }
}
