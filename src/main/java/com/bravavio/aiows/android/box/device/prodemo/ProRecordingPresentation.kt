/*
 * Picks the initial experience mode for a recording and turns transcript segments into ordered
 * display cards.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.trans.bean.AudioCardTask

object ProRecordingPresentation {
    fun initialMode(
        realtime: Boolean,
        state: ProDemoUiState,
        meeting: ProMeeting?,
    ): ProExperienceMode {
        // A live, non-terminal meeting always opens on the transcript.
        if (meeting != null && !meeting.terminal) {
            return ProExperienceMode.TRANSCRIPT
        }
        // While stop is shown, the current selection is kept.
        if (ProExperiencePresentation.showStop(state)) return state.selectedMode
        if (realtime) return ProExperienceMode.TRANSCRIPT
        return ProExperienceMode.ARCHIVE
    }

    fun rows(
        segments: List<ProTranscriptSegment>,
        translation: ProTranslationSnapshot? = null,
    ): List<AudioCardTask.Card> = segments
        .sortedWith(compareBy(ProTranscriptSegment::startMs, ProTranscriptSegment::providerEpoch, ProTranscriptSegment::id))
        .filter { it.text.isNotBlank() }
        .mapIndexed { index, segment ->
            AudioCardTask.Card(
                index,
                null,
                null,
                if (segment.final) {
                    // Final rows append the translation after a blank line when textFor is
                    // non-null. Non-final rows instead end with an ellipsis.
                    listOfNotNull(segment.text, translation?.textFor(segment)).joinToString("\n\n")
                } else {
                    "${segment.text} …"
                },
                segment.startMs,
                segment.endMs,
                segment.final,
            )
        }
}
