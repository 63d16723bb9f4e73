package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.common.network.bean.PersonData

object SpeakerEditPrompt {

    /**
     * Number of speakers the review prompt calls out: 0 unless the section is transcribed and
     * editable, otherwise the pending count.
     */
    fun bannerCount(speakers: List<PersonData>?, transcribed: Boolean, showEdit: Boolean): Int {
        // No prompt for sections that are not yet transcribed or not editable.
        if (!transcribed || !showEdit) return 0
        return pendingCount(speakers)
    }

    /**
     * Count of distinct speaker identities that are pending or still unrenamed — the number the
     * review prompt calls out. Distinct via a stable identity so a speaker never double-counts.
     */
    fun pendingCount(people: List<PersonData>?): Int =
        people.orEmpty().withIndex()
            .distinctBy { (index, person) -> stableIdentity(person, index) }
            .count { (_, person) -> !isRenamed(person) }

    /**
     * A participant is renamed once the resolver shows a NON-placeholder NAME with no AI/pending
     * badge. A role-only label counts as not renamed.
     */
    fun isRenamed(person: PersonData): Boolean {
        // The empty fallback only feeds the placeholder path, whose result counts as not renamed
        // anyway.
        val display = SpeakerDisplayPolicy.resolve(
            displayName = person.name,
            judgment = person.toSpeakerJudgment(),
            placeholderFallback = { "" },
        )
        // A name confirmed manually but shaped like a placeholder reports PLACEHOLDER and counts
        // as not renamed.
        val hasRealName = display.labelSource == SpeakerLabelSource.NAME
        val pendingOrAi = display.showAiBadge
        return hasRealName && !pendingOrAi
    }

    // Stable identity bucket: `speaker:` > `contact:` > `name:`. The positional fallback keeps
    // anonymous duplicate placeholders apart.
    private fun stableIdentity(person: PersonData, position: Int): String {
        val speakerId = person.speakerId?.trim()?.takeIf { it.isNotEmpty() }
        if (speakerId != null) return "speaker:$speakerId"
        val contactId = person.contactCardId?.trim()?.takeIf { it.isNotEmpty() }
        if (contactId != null) return "contact:$contactId"
        val name = person.name?.trim()?.takeIf { it.isNotEmpty() }
        // Names compare case-insensitively, so "Ann" and "ann" fall in one bucket.
        if (name != null) return "name:${name.lowercase()}"
        // Nameless, idless people each get their own bucket, so they all count.
        return "position:$position"
    }
}
