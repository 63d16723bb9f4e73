/*
 * Carries one page of list items plus the cursor that continues it.
 */
package com.bravavio.aiows.android.fignote.data

data class NoteListPage<T>(
    val items: List<T>,
    val hasMore: Boolean,
    val nextCursor: String?
)
