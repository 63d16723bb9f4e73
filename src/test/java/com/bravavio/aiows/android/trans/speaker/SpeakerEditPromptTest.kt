package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.common.network.bean.PersonData
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeakerEditPromptTest {

    /**
     * A speaker named by a voiceprint match shows the AI badge (with the voiceprint wave), so the
     * prompt still counts it beside a speaker named by hand.
     */
    @Test
    fun voiceprintNamedSpeakerStillCountsAsToReview() {
        val people = listOf(
            PersonData(speakerId = "1", name = "Bo", source = "voiceprint"),
            PersonData(speakerId = "2", name = "Ann", source = "manual"),
        )
        assertEquals(1, SpeakerEditPrompt.bannerCount(people, transcribed = true, showEdit = true))
    }

    /** The edit sheet's pending count takes the voiceprint-named row as an AI suggestion too. */
    @Test
    fun voiceprintNamedRowCountsAsPendingInTheEditSheet() {
        val rows = listOf(
            BatchSpeakerRow("1", emptyList(), "Bo", SpeakerLabelSource.NAME, SpeakerBadge.VOICEPRINT, 0),
            BatchSpeakerRow("2", emptyList(), "Ann", SpeakerLabelSource.NAME, SpeakerBadge.NONE, 0),
        )
        assertEquals(1, SpeakerBatchDraftMachine(rows).aiPendingCount)
    }
}
