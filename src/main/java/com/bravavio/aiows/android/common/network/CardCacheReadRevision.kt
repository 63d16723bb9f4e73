package com.bravavio.aiows.android.common.network

/**
 * Process-local revision counters used to invalidate cached reads, globally and per card.
 */
object CardCacheReadRevision {
    private var revision = 0L
    private val cards = mutableMapOf<String, Long>()

    @Synchronized
    fun current(): Long = revision

    @Synchronized
    fun forCard(cardId: String): Long = cards[cardId] ?: 0L

    @Synchronized
    fun advanceLocal() {
        revision += 1
    }

    @Synchronized
    fun advance(cardId: String) {
        // Blank ids are ignored entirely, not even advancing the global revision.
        if (cardId.isBlank()) return
        revision += 1
        // A card's revision equals the global revision at its last advance, e.g. 5 after the fifth
        // advance.
        cards[cardId] = revision
    }
}
