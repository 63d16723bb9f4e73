package com.bravavio.aiows.android.memory.network

import java.time.Instant

object MemoryPagingDedup {
    /**
     * If [incoming] contains duplicates or overlaps [cached], keep the newest version per [key]
     * by [updatedAt]; when either timestamp is missing or unparseable, the later item wins.
     * Items without a key are always appended.
     */
    fun <T> mergeSearchPage(
        cached: List<T>,
        incoming: List<T>,
        key: (T) -> String?,
        updatedAt: (T) -> String?,
    ): List<T> {
        val merged = ArrayList<T>(cached.size + incoming.size)
        val indexByKey = HashMap<String, Int>(cached.size + incoming.size)
        for (item in cached + incoming) {
            val k = key(item)
            val existingIndex = k?.let { indexByKey[it] }
            if (existingIndex == null) {
                // The index is recorded before the add, so it points at this item's slot; a later
                // duplicate overwrites that slot in place and the first-seen position is kept.
                k?.let { indexByKey[it] = merged.size }
                merged.add(item)
                continue
            }
            val previous = merged[existingIndex]
            val previousAt = updatedAt(previous)?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val candidateAt = updatedAt(item)?.let { runCatching { Instant.parse(it) }.getOrNull() }
            // A missing or unparseable timestamp on either side lets the later item win, and an
            // equal timestamp also replaces, so the last copy in cached-then-incoming order is
            // kept.
            val keepCandidate = previousAt == null || candidateAt == null || !candidateAt.isBefore(previousAt)
            if (keepCandidate) merged[existingIndex] = item
        }
        return merged
    }

    fun <T> distinctByKeyKeepingFirst(items: List<T>, key: (T) -> String?): List<T> {
        val seen = HashSet<String>(items.size)
        // Keyed items pass only the first time their key is added to seen; items with a null key
        // always pass.
        return items.filter { item -> key(item)?.let(seen::add) ?: true }
    }
}
