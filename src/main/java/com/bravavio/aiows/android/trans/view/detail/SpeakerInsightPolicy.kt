/*
 * Turns a list of people into speaker insight rows, dropping anyone whose trimmed summary is empty
 * and keeping only the first person for each identity. Each kept row takes its label and badge
 * from SpeakerDisplayPolicy. Its translation node ids fall back from speaker id to contact card id
 * to list index, so ordinal ids depend on the order of the list passed in.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment

object SpeakerInsightPolicy {
    /**
     * Prefers the trimmed speakerId, then contactCardId, then the position, and never uses the
     * name. For example, speakerId " s1 " gives "speaker-id:s1", and both ids blank at position 3
     * gives "ordinal:3".
     */
    fun aiNoteTranslationIdentity(person: PersonData, position: Int): String = when {
        !person.speakerId.isNullOrBlank() -> "speaker-id:${person.speakerId?.trim()}"
        !person.contactCardId.isNullOrBlank() -> "contact-card-id:${person.contactCardId?.trim()}"
        else -> "ordinal:$position"
    }

    fun presentations(
        people: List<PersonData>?,
        fallbackName: String,
        selfContactId: String? = null,
        numberedPlaceholderFormat: String? = null,
    ): List<SpeakerInsightPresentation> {
        if (people.isNullOrEmpty()) return emptyList()
        // A null or blank selfContactId becomes null, so no row is marked as self.
        val selfId = selfContactId?.trim()?.takeIf { it.isNotEmpty() }
        val seen = mutableSetOf<String>()
        // index counts every input entry, including skipped ones, so ordinal ids stay tied to the
        // original list position.
        return people.mapIndexedNotNull { index, person ->
            val summary = person.speakerSummary?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            val identity = stableIdentity(person, index)
            // add returns false for an identity already seen, so later duplicates are dropped; two
            // people named "Ann" and " ann" with no ids collapse to one row.
            if (!seen.add(identity)) return@mapIndexedNotNull null
            val display = SpeakerDisplayPolicy.resolve(person.name, person.toSpeakerJudgment(), numberedPlaceholderFormat) { fallbackName }
            val contactCardId = person.contactCardId?.trim()?.takeIf { it.isNotEmpty() }
            // role is filled only while the badge is pending, with roleDisplay preferred over
            // role.
            SpeakerInsightPresentation(
                id = identity,
                name = display.label,
                summary = summary,
                contactCardId = contactCardId,
                badge = display.badge,
                isSelf = selfId != null && contactCardId == selfId,
                role = if (display.badge.isPending) person.roleDisplay ?: person.role else null,
                speakerId = person.speakerId?.trim()?.takeIf { it.isNotEmpty() },
                roleTranslationNodeId = "insight-role:${
                    person.speakerId?.trim()?.takeIf { it.isNotEmpty() }?.let { "speaker-id:$it" }
                        ?: person.contactCardId?.trim()?.takeIf { it.isNotEmpty() }?.let { "contact-card-id:$it" }
                        ?: "ordinal:$index"
                }",
                nameUsesRole = display.labelSource == SpeakerLabelSource.ROLE,
                summaryTranslationNodeId = "insight:${aiNoteTranslationIdentity(person, index)}",
                summaryTranslationSource = person.speakerSummary,
            )
        }
    }

    /**
     * Unlike aiNoteTranslationIdentity, this falls back to the trimmed lowercased name before the
     * position, so people with no ids and the same name in different letter case count as one.
     */
    private fun stableIdentity(person: PersonData, index: Int): String = when {
        !person.speakerId.isNullOrBlank() -> "speaker:${person.speakerId?.trim()}"
        !person.contactCardId.isNullOrBlank() -> "contact:${person.contactCardId?.trim()}"
        !person.name.isNullOrBlank() -> "name:${person.name?.trim()?.lowercase()}"
        else -> "position:$index"
    }
}
