/*
 * Holds translated text for each exact segment value, so a revised segment no longer finds its old
 * translation.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProTranslationSnapshot(
    val target: String?,
    val state: String,
    val revision: Long,
    private val bySegment: Map<ProTranscriptSegment, String>,
) {
    fun textFor(segment: ProTranscriptSegment): String? = bySegment[segment]
    fun retainExact(meeting: ProMeeting): ProTranslationSnapshot {
        if (bySegment.isEmpty()) return this
        val expected = meeting.segments.filter { it.final }
        val retained = expected.mapNotNull { segment -> textFor(segment)?.let { segment to it } }.toMap()
        // The state is waiting when nothing is kept, ready when every final segment has text, and
        // partial otherwise.
        return copy(state = when { retained.isEmpty() -> "waiting"; retained.size == expected.size -> "ready"; else -> "partial" }, bySegment = retained)
    }
}
