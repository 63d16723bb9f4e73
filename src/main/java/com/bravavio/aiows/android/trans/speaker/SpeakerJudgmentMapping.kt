package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.ConfirmedSelfSpeakerLabel
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSpeaker

fun PersonData.toSpeakerJudgment(): SpeakerJudgment = SpeakerJudgment(
    name = name,
    role = role,
    roleDisplay = roleDisplay,
    nameConfidence = nameConfidence,
    source = source,
    roleSource = roleSource,
    contactCardId = contactCardId,
    currentSelfLabel = currentSelfLabel,
)

/**
 * Applies the card's confirmed self-labels to the matching speakers: a speaker
 * with exactly one confirmed label for the same contact and a non-blank name
 * gets that name as its current self-label.
 */
fun CardVo?.peopleWithConfirmedSelfLabels(): List<PersonData> {
    val speakers = this?.payload?.info?.speakers.orEmpty()
    // Grouping lets a speaker with two or more confirmed labels be detected, so singleOrNull
    // leaves that speaker unchanged instead of picking one.
    val confirmed = this?.confirmedSelfSpeakerLabels.orEmpty().groupBy { it.speakerId }
    return speakers.map { speaker ->
        val saved = confirmed[speaker.speakerId]?.singleOrNull()
        // The label applies only when the saved contact matches the speaker's contact card and the
        // name is not blank; a null on both sides also counts as a match.
        if (
            saved != null &&
            speaker.contactCardId == saved.contactId &&
            saved.name.isNotBlank()
        ) {
            // Only currentSelfLabel changes; every other field of the speaker stays as it was.
            speaker.copy(currentSelfLabel = saved.name)
        } else {
            speaker
        }
    }
}

/**
 * A raw transcript speaker has no self-label, so currentSelfLabel stays null.
 */
fun RawTranscriptSpeaker.toSpeakerJudgment(): SpeakerJudgment = SpeakerJudgment(
    name = name,
    role = role,
    roleDisplay = roleDisplay,
    nameConfidence = nameConfidence,
    source = source,
    roleSource = roleSource,
    contactCardId = contactCardId,
)
