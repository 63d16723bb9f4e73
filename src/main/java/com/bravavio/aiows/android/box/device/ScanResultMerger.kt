package com.bravavio.aiows.android.box.device

object ScanResultMerger {
    /**
     * Merge a newly discovered scan result into the current list, replacing the
     * entry with the same key in place and appending genuinely new results at
     * the end to preserve ordering.
     */
    fun <T> merge(
        existing: List<T>,
        newResult: T,
        keyOf: (T) -> String,
    ): List<T> {
        // Only the first entry with a matching key is replaced; later duplicates stay as they are.
        val targetKey = keyOf(newResult)
        val index = existing.indexOfFirst { keyOf(it) == targetKey }
        return if (index >= 0) {
            existing.toMutableList().also { it[index] = newResult }
        } else {
            // Returns a new list; the input list is never modified.
            existing + newResult
        }
    }
}
