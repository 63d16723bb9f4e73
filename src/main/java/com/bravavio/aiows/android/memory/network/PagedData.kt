/*
 * One page of items plus a continuation flag and optional cursor.
 */
package com.bravavio.aiows.android.memory.network

data class PagedData<T>(
    val items: List<T>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
