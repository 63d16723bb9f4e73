package com.bravavio.aiows.android.common.network.paging

/**
 * One page of a list.
 *
 * [next] is `null` once the iteration is exhausted; it tells whether more pages exist.
 */
data class Paged<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val next: PageCursor? = null,
)
