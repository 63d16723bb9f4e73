/*
 * Decides from a card's info and links whether it is a device meeting, and what state its live
 * transcript and audio are in. isDeviceMeeting is the gate for the other checks except
 * statusMessage, which needs no card. To pass, origin must be realtime_meeting and deviceMeetingId
 * must be a UUID in canonical form. indicators gathers the partial-transcript and unsaved-audio
 * flags. statusMessage maps server status codes, in both long upper-case and short lower-case
 * forms, to string resources.
 */
package com.bravavio.aiows.android.trans

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.LinksData
import java.util.UUID

object CloudDeviceMeetingPolicy {
    enum class Indicator {
        PARTIAL_TRANSCRIPT,
        UNSAVED_AUDIO,
    }

    fun isDeviceMeeting(info: InfoData?): Boolean {
        if (info?.origin != "realtime_meeting") return false
        val value = info.deviceMeetingId ?: return false
        // UUID.fromString also accepts short forms, such as 1-2-3-4-5. Comparing its canonical
        // output with the input, ignoring case, therefore rejects them. A string that fails to
        // parse yields false.
        return runCatching {
            value.equals(UUID.fromString(value).toString(), ignoreCase = true)
        }.getOrDefault(false)
    }

    /**
     * Only status 0 on a card that is not a device meeting selects the local draft player.
     */
    fun useLocalDraftPlayer(status: Int?, info: InfoData?): Boolean =
        status == 0 && !isDeviceMeeting(info)

    /**
     * The transcript counts as materialized only when its state is partial, complete or
     * offline_complete and a raw transcript id is present.
     */
    fun hasMaterializedTranscript(info: InfoData?, links: LinksData?): Boolean =
        isDeviceMeeting(info) &&
            info?.liveTranscriptState in setOf("partial", "complete", "offline_complete") &&
            !links?.rawTranscriptId.isNullOrBlank()

    fun hasPartialTranscript(info: InfoData?): Boolean =
        isDeviceMeeting(info) && info?.liveTranscriptState == "partial"

    /**
     * Audio counts as not saved when the state is anything but ready, including null, and neither
     * objectKey nor cloudUrl is set.
     */
    fun recordingNotSaved(info: InfoData?): Boolean =
        isDeviceMeeting(info) &&
            info?.liveAudioState != "ready" &&
            info?.audioRef?.objectKey.isNullOrBlank() &&
            info?.audioRef?.cloudUrl.isNullOrBlank()

    fun indicators(info: InfoData?): Set<Indicator> =
        buildSet {
            if (hasPartialTranscript(info)) add(Indicator.PARTIAL_TRANSCRIPT)
            if (recordingNotSaved(info)) add(Indicator.UNSAVED_AUDIO)
        }

    /**
     * Unknown or null codes give null. Both archive-unavailable codes reuse the pro_flow_failed
     * string.
     */
    @StringRes
    fun statusMessage(code: String?): Int? = when (code) {
        "DEVICE_MEETING_WAITING_AUDIO" -> R.string.device_meeting_waiting_audio
        "DEVICE_MEETING_TRANSCRIBING" -> R.string.device_meeting_transcribing
        "DEVICE_MEETING_FINALIZING" -> R.string.device_meeting_finalizing
        "DEVICE_MEETING_NO_TRANSCRIPT" -> R.string.device_meeting_no_transcript
        "DEVICE_MEETING_NO_AUDIO" -> R.string.device_meeting_no_audio
        "DEVICE_MEETING_ARCHIVE_UNAVAILABLE" -> R.string.pro_flow_failed
        "DEVICE_MEETING_RECORDING" -> R.string.device_meeting_recording
        "waiting_audio" -> R.string.device_meeting_waiting_audio
        "transcribing" -> R.string.device_meeting_transcribing
        "no_transcript" -> R.string.device_meeting_no_transcript
        "no_audio" -> R.string.device_meeting_no_audio
        "archive_unavailable" -> R.string.pro_flow_failed
        else -> null
    }
}
