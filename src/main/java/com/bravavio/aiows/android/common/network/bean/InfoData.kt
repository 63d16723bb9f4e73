/*
 * Holds one item's metadata as parsed from JSON, with each property bound to its JSON key through
 * @SerializedName, so Kotlin names such as speakers or finalFlag can differ from keys like people
 * or final. Every property is nullable, so a key missing from the payload leaves null rather than
 * failing the parse. The meeting_time value goes through MeetingTimeAdapter instead of plain
 * numeric parsing. Being Serializable, an instance can also be passed whole through Java
 * serialization.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.utils.MeetingTimeAdapter
import java.io.Serializable

data class InfoData(

    @SerializedName(value = "title")
    var title: String?,
    @SerializedName(value = "summary")
    var summary: String? = null,
    @SerializedName(value = "digest")
    var digest: String? = null,
    @SerializedName(value = "markdown")
    var markdown: String? = null,
    @SerializedName(value = "items")
    var items: List<String>? = null,
    @SerializedName(value = "done")
    var done: List<Int>? = null,
    @SerializedName(value = "action_items")
    var actionItems: List<ActionItem>? = null,
    @SerializedName(value = "sub_type")
    var subType: String? = null,
    @SerializedName(value = "is_sample")
    var isSample: Boolean? = null,
    @SerializedName(value = "recording_context")
    var recordingContext: RecordingContext? = null,
    @SerializedName(value = "audio_manifest")
    var audioManifest: RecordingAudioManifest? = null,
    @SerializedName(value = "meeting_time")
    @JsonAdapter(MeetingTimeAdapter::class)
    var meetingTime: Long? = null,
    @SerializedName(value = "meeting_duration")
    var meetingDuration: Long? = null,
    @SerializedName(value = "occurred_at")
    var occurredAt: String? = null,
    @SerializedName(value = "origin")
    var origin: String? = null,

    @SerializedName(value = "device_meeting_id")
    var deviceMeetingId: String? = null,

    @SerializedName(value = "live_transcript_state")
    var liveTranscriptState: String? = null,

    @SerializedName(value = "live_audio_state")
    var liveAudioState: String? = null,

    var liveTranscriptAudioAligned: Boolean? = null,

    @SerializedName(value = "final")
    var finalFlag: Boolean? = null,

    @SerializedName(value = "source_language")
    var sourceLanguage: String? = null,
    @SerializedName(value = "transcribe_language")
    var transcribeLanguage: String? = null,
    @SerializedName(value = "meeting_task_id")
    var meetingTaskId: String? = null,
    @SerializedName(value = "meeting_task_url")
    var meetingTaskUrl: String? = null,
    @SerializedName(value = "audio_ref")
    var audioRef: AudioRefData? = null,

    @SerializedName(value = "people")
    var speakers: List<PersonData>? = null,

    @SerializedName(value = "tags")
    var tags: List<String>? = null,
    @SerializedName(value = "custom")
    var custom: CustomData? = null,

    @SerializedName(value = "_cached_title_automatic")
    var cachedTitleAutomatic: Boolean? = null,
    @SerializedName(value = "_cached_processing_stage")
    var cachedProcessingStage: String? = null,
    @SerializedName(value = "_cached_day_view_state")
    var cachedDayViewState: String? = null,

    @SerializedName(value = "recording_mode")
    var recordingMode: String? = null,

    ) : Serializable {
    // Computed on each read with no backing field, so Gson neither reads nor writes it. It prefers
    // the top-level recordingMode and falls back to recordingContext's value; if recordingMode is
    // null and the context holds "x", the result is "x", and it is null when both are absent.
    val resolvedRecordingMode: String?
        get() = recordingMode ?: recordingContext?.recordingMode
}
