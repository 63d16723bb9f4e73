/*
 * Decodes a device meeting JSON object into a ProMeeting, validating identity, state, upload mode,
 * revision and the audio flag, and throwing on any mismatch. Transcript segments become text in
 * start order, and a risk insight survives only if every evidence quote appears in a final
 * segment. active picks which non-terminal meeting leads, and accept decides whether a newly
 * decoded meeting may replace the current one.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Decodes device meeting payloads into [ProMeeting] values.
 */
internal object ProMeetingWire {
    /**
     * Query parameters setting include_recording_outcome to true; decode copies the
     * recording_outcome field into recordingOutcome.
     */
    val recordingOutcomeQuery: Map<String, String> =
        mapOf("include_recording_outcome" to "true")

    fun decode(data: JsonObject, deviceId: Int, expectedId: String? = null): ProMeeting {
        val meetingId = ProLiveWire.uuid(ProLiveWire.string(data, "device_meeting_id"))
        // A null expectedId skips the meeting identity check; the device id is always checked.
        check(expectedId == null || meetingId == expectedId) { "会议身份不一致" }
        check(ProLiveWire.integer(data, "device_id") == deviceId.toLong()) { "设备身份不一致" }
        val businessMeetingId = ProLiveWire.string(data, "meeting_id").orEmpty()
        // The business id must be 1 to 128 letters, digits, underscores or hyphens, otherwise
        // check throws.
        check(businessMeetingId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        val state = ProLiveWire.string(data, "state").orEmpty()
        check(state in setOf("prepared", "recording", "reconnecting", "processing", "completed", "cancelled", "failed"))
        val uploadMode = ProLiveWire.string(data, "upload_mode").orEmpty()
        check(uploadMode in setOf("stream", "chunked"))
        val revision = ProLiveWire.integer(data, "revision")
        check(revision >= 0)
        // can_play_audio must be a JSON boolean; a missing or non-boolean value throws
        // IllegalStateException.
        val canPlayAudio = data["can_play_audio"]?.takeIf {
            it.isJsonPrimitive && it.asJsonPrimitive.isBoolean
        } ?: error("Check failed.")
        // A chunked upload may not report playable audio.
        check(!(uploadMode == "chunked" && canPlayAudio.asBoolean))
        // One malformed segment fails the whole decode rather than being skipped.
        val segments = data.getAsJsonArray("segments")?.map { item ->
            ProLiveWire.segment(item.asJsonObject) ?: throw IllegalArgumentException("逐字稿格式不一致")
        }.orEmpty()

        // Only final segments can back risk evidence; if ids repeat, the later segment's text
        // wins.
        val finalSegments = segments.filter { it.final }.associate { segment ->
            segment.id to segment.text
        }
        val insights = data.get("insights")?.takeIf { it.isJsonObject }?.asJsonObject
        val summary = insights?.let { ProLiveWire.string(it, "summary") }.orEmpty()
        val generatedAt = insights?.let {
            runCatching {
                // An unparsable or missing generated_at leaves the time empty instead of failing
                // the decode.
                DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.parse(ProLiveWire.string(it, "generated_at")))
            }.getOrDefault("")
        }.orEmpty()
        val risks = insights?.getAsJsonArray("risks")?.mapNotNull { item ->
            val risk = item.asJsonObject
            val evidence = risk.getAsJsonArray("evidence")
            val quotes = evidence
                ?.map { value ->
                    val item = value.asJsonObject
                    val segmentId = ProLiveWire.string(item, "segment_id")
                    val quote = ProLiveWire.string(item, "quote").orEmpty()
                    // A quote counts only if it is non-blank and is a substring of the final
                    // segment it names.
                    item to quote.takeIf { quoted ->
                        quoted.isNotBlank() && finalSegments[segmentId]?.contains(quoted) == true
                    }
                }
                .orEmpty()
                .mapNotNull { it.second }
            val text = ProLiveWire.string(risk, "text")
            // Because invalid quotes are dropped first, a size mismatch means some evidence
            // failed: with 3 evidence items and 2 valid quotes, the whole risk is discarded.
            if (text == null || quotes.isEmpty() || quotes.size != evidence?.size()) {
                null
            } else {
                (listOf(text) + quotes.map { "“$it”" }).joinToString("\n")
            }
        }?.joinToString("\n\n").orEmpty()
        // Without an insights object there is no insight text at all.
        val insightText = insights?.let {
            // The header line is never blank, so an insights object always yields at least this
            // line even when summary and risks are empty.
            listOf("AI 提示 · $generatedAt", summary, risks)
                .filter(String::isNotBlank).joinToString("\n\n")
        }.orEmpty()
        // Non-final segments are marked with a trailing ellipsis, and cursor falls back to 0 when
        // absent.
        return ProMeeting(
            id = meetingId,
            deviceId = deviceId,
            meetingId = businessMeetingId,
            state = state,
            uploadMode = uploadMode,
            revision = revision,
            liveSessionId = ProLiveWire.string(data, "live_session_id")?.let(ProLiveWire::uuid),
            canPlayAudio = canPlayAudio.asBoolean,
            text = segments.sortedBy { it.startMs }
                .joinToString("\n") { if (it.final) it.text else "${it.text} …" },
            insights = insightText,
            summaryText = summary,
            risksText = risks,
            insightUpdatedAt = generatedAt,
            segments = segments,
            cursor = if (data.has("cursor")) ProLiveWire.integer(data, "cursor") else 0,
            recordingOutcome = ProLiveWire.string(data, "recording_outcome"),
        )
    }

    /**
     * Ranks recording and reconnecting first, then prepared, then others; for [prepared,
     * recording] it returns recording, and ties keep the earliest row.
     */
    fun active(rows: List<ProMeeting>): ProMeeting? =
        rows.filterNot(ProMeeting::terminal).minByOrNull { item ->
            when (item.state) { "recording", "reconnecting" -> 0; "prepared" -> 1; else -> 2 }
        }

    /**
     * Parsed as current == null || (all four conditions); an equal revision is accepted, so
     * revision 5 replaces 5 but 4 does not replace 5.
     */
    fun accept(current: ProMeeting?, incoming: ProMeeting): Boolean =
        current == null || current.id == incoming.id &&
            current.meetingId == incoming.meetingId &&
            current.uploadMode == incoming.uploadMode &&
            incoming.revision >= current.revision
}
