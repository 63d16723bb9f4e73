/*
 * Merges two speaker-judgment maps keyed by speaker ID, letting preferred entries win, while a
 * preferred entry with a blank source keeps the fallback's llm or voiceprint source when it
 * otherwise describes the same speaker.
 */
package com.bravavio.aiows.android.trans.speaker

fun mergeSpeakerJudgments(
    fallback: Map<String, SpeakerJudgment>,
    preferred: Map<String, SpeakerJudgment>,
): Map<String, SpeakerJudgment> {
    val protectedPreferred = preferred.mapValues { (speakerId, judgment) ->
        judgment.preservingGeneratedSourceFrom(fallback[speakerId])
    }
    // Right-hand entries replace fallback entries on the same key, and speakers found only in the
    // fallback are kept.
    return fallback + protectedPreferred
}

private fun SpeakerJudgment.preservingGeneratedSourceFrom(previous: SpeakerJudgment?): SpeakerJudgment {
    if (previous == null || nonBlank(source) != null) return this
    val previousSource = nonBlank(previous.source)?.lowercase()
    if (previousSource !in setOf("llm", "voiceprint")) return this

    val currentName = nonBlank(name) ?: return this
    // Names compare after trimming, so " Ann " matches "Ann".
    if (currentName != nonBlank(previous.name)) return this
    if (
        nonBlank(role) != nonBlank(previous.role) ||
        nonBlank(roleDisplay) != nonBlank(previous.roleDisplay) ||
        nonBlank(contactCardId) != nonBlank(previous.contactCardId) ||
        !isUnconfirmedRoleSource(roleSource) ||
        !isUnconfirmedRoleSource(previous.roleSource)
    ) return this

    return copy(source = previous.source)
}

private fun nonBlank(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

/**
 * A missing or blank role source counts as unconfirmed, as does "llm" in any letter case.
 */
private fun isUnconfirmedRoleSource(value: String?): Boolean =
    nonBlank(value)?.lowercase() in setOf(null, "llm")
