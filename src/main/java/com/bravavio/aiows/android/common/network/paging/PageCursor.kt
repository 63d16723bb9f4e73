package com.bravavio.aiows.android.common.network.paging

/**
 * An opaque cursor for resuming an iteration, paired with the [queryKey] it was minted for.
 *
 * The client treats [token] as opaque — it is stored and sent back verbatim. Tokens must never be
 * reused across differing query parameters.
 */
data class PageCursor(
    val queryKey: String,
    val token: String,
)
