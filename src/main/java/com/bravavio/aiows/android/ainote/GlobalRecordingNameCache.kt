package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.auth.AccountEpochToken

class GlobalRecordingNameCache(private val limit: Int = 256) {
    private data class Name(
        val text: String,
        val sourceRevision: String?,
        val controlled: Boolean,
    )

    /**
     * Insertion order lets the first key stand as the oldest for eviction.
     */
    private val names = linkedMapOf<GlobalRecordingNameScope, Name>()

    @Synchronized
    fun clearDisplayCache() {
        names.clear()
    }

    @Synchronized
    fun get(scope: GlobalRecordingNameScope): String? =
        if (scope.automatic != true || scope.target == null) {
            null
        } else {
            names[scope]?.text
        }

    // A controlled entry is only reusable for the same source revision.
    @Synchronized
    fun mayReuse(scope: GlobalRecordingNameScope, sourceRevision: String?): Boolean {
        val cached = names[scope] ?: return false
        // Uncontrolled entries are reusable for any revision.
        return !cached.controlled || cached.sourceRevision == sourceRevision
    }

    @Synchronized
    fun retire(account: AccountEpochToken, cardId: String) {
        // Drops every scope for that card under the given account epoch, whatever its language or
        // policy.
        names.keys.removeAll { it.account == account && it.cardId == cardId }
    }

    // Returns true only when a title was stored. An invalid payload or wrong scope is not stored;
    // the oldest entry is evicted once the limit is reached.
    @Synchronized
    fun put(
        scope: GlobalRecordingNameScope,
        value: AiNoteView,
        sourceRevision: String? = null,
    ): Boolean {
        if (scope.automatic != true ||
            scope.target == null ||
            !value.valid(scope.target) ||
            (value.policy != null && value.policy.key() != scope.policy) ||
            !value.provesSources(listOf(AiNoteKnownSource("ai-note:title", "summary", scope.sourceTitle)))
        ) {
            return false
        }
        val title = value.recordingTitle(scope.sourceTitle)?.takeIf { it.isNotBlank() } ?: return false
        // Replacing an existing scope never evicts, so a full cache keeps its size.
        if (scope !in names && names.size >= limit) names.remove(names.keys.first())
        // Entries backed by a direct title are revision-bound through mayReuse.
        names[scope] = Name(title, sourceRevision, controlled = value.directTitle != null)
        return true
    }
}
