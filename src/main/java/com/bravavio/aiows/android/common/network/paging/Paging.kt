package com.bravavio.aiows.android.common.network.paging

/**
 * Build a [Paged] page from the wire fields a cursor-paginated list response carries
 * (`hasMore`, `nextCursor`, `total`).
 *
 * A blank or absent `nextCursor`, or a `false` `hasMore`, yields a terminal page (`next = null`),
 * so a caller can never loop on "has more" without a cursor.
 *
 * [queryKey] is stored with the cursor so it is never replayed against a different query.
 */
fun <T> pagedOf(
    queryKey: String,
    items: List<T>,
    total: Int,
    hasMore: Boolean,
    nextCursor: String?,
): Paged<T> = Paged(
    items = items,
    total = total,
    next = nextCursor
        ?.takeIf { hasMore && it.isNotBlank() }
        ?.let { PageCursor(queryKey, it) },
)
