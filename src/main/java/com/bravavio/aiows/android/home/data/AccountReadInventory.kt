/*
 * Checks a paged listing of IDs page by page, keeping IDs and cursors across accept calls. Any
 * mismatch marks the inventory invalid for good, and complete turns true only if the final page
 * brings the ID count exactly to the total.
 */
package com.bravavio.aiows.android.home.data

internal class AccountReadInventory {
    var complete = false
        private set
    private var expectedTotal: Int? = null
    private val ids = linkedSetOf<String>()
    private val cursors = linkedSetOf<String>()
    private var invalid = false

    fun accept(total: Int?, pageIds: List<String>, hasMore: Boolean, nextCursor: String?): Boolean {
        if (invalid || complete) return false
        if (total == null || total < 0) { invalid = true; return false }
        expectedTotal?.let { old -> if (old != total) { invalid = true; return false } }
        if (pageIds.any { it.isBlank() } || pageIds.distinct().size != pageIds.size) { invalid = true; return false }
        if (pageIds.any { id -> id in ids }) { invalid = true; return false }
        expectedTotal = total
        ids += pageIds
        if (ids.size > total) { invalid = true; return false }
        // A page that says more follows must be non-empty and carry a new cursor, since a repeated
        // cursor would loop the paging.
        if (hasMore && (pageIds.isEmpty() || nextCursor.isNullOrBlank() || !cursors.add(nextCursor!!))) {
            invalid = true
            return false
        }
        if (!hasMore) {
            // Example: with total 5, pages of 3 then 2 IDs complete the set; pages of 3 then 1
            // leave it invalid.
            complete = ids.size == total
            invalid = !complete
        }
        return !invalid
    }
}
