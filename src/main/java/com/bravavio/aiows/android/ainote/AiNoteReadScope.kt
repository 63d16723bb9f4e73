/*
 * Describes one card read for an owner and generation. accepts checks a fetched view against the
 * scope's target and policy, and acceptsRestored layers on the receipt, status and source checks
 * that a restored note read needs.
 */
package com.bravavio.aiows.android.ainote

data class AiNoteReadScope(
    val owner: String,
    val cardId: String,
    val source: List<Any?>,
    val policy: String,
    val target: String?,
    val kind: Kind,
    val fallbackAppLanguage: String? = null,
    val knownSources: List<AiNoteKnownSource> = emptyList(),
    val generation: Long = 0L,
    val cacheRevision: Long = 0L,
) {
    enum class Kind { GLOBAL_TITLE, NOTE_READ }

    /**
     * A null target passes only for a policy starting with "transcript:". A non-null view policy
     * must map through key() to exactly this policy string.
     */
    fun accepts(value: AiNoteView) =
        (target != null || policy.startsWith("transcript:")) &&
            value.valid(target) &&
            (value.policy == null || value.policy.key() == policy)

    fun acceptsRestored(value: AiNoteView, receipt: AiNoteGeneration) =
        kind == Kind.NOTE_READ &&
            target != null &&
            target == receipt.explicitReadyLanguage(cardId) &&
            value.generation == receipt &&
            value.status == "ready" &&
            accepts(value) &&
            value.provesSources(knownSources)
}
