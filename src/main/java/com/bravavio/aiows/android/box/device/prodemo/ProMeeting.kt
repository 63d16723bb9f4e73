/*
 * Immutable snapshot of one meeting's state, transcript text, insights and segments, with a
 * derived flag that tells whether the meeting has reached a final state.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProMeeting(
    val id: String, val deviceId: Int,
    val meetingId: String, val state: String,
    val uploadMode: String,
    val revision: Long,
    val liveSessionId: String?,
    val canPlayAudio: Boolean,
    val text: String, val insights: String,
    val summaryText: String = "",
    val risksText: String = "",
    val insightUpdatedAt: String = "",
    val segments: List<ProTranscriptSegment> = emptyList(),
    val cursor: Long = 0,
    val recordingOutcome: String? = null,
) {
    /**
     * Recomputed on each access and case-sensitive, so "Completed" or any unknown state counts as
     * non-terminal.
     */
    val terminal: Boolean
        get() = state in setOf(
            "completed", "cancelled", "failed"
        )
}
