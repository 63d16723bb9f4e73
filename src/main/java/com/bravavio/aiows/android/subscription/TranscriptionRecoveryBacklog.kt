/*
 * Collects all rows of a cursor-paged list by calling fetch, starting from a null cursor, until a
 * page reports no more.
 */
package com.bravavio.aiows.android.subscription

/**
 * Loads every page of a cursor-paginated backlog, failing on a missing or repeated cursor.
 */
internal object TranscriptionRecoveryBacklog {
    data class Page<T>(
        val rows: List<T>,
        val hasMore: Boolean,
        val nextCursor: String?,
    )

    suspend fun <T> load(fetch: suspend (String?) -> Page<T>): List<T> {
        val rows = mutableListOf<T>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        while (true) {
            val page = fetch(cursor)
            rows += page.rows
            if (!page.hasMore) return rows
            val next = page.nextCursor?.takeIf(String::isNotBlank)
            // A blank or already-seen next cursor throws IllegalStateException; cursors a, b, a
            // fail on the third page, and no rows are returned.
            check(next != null && seenCursors.add(next)) {
                "Missing or repeated cards cursor"
            }
            cursor = next
        }
    }
}
