package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.auth.AccountEpochToken

/** Account-bound pager state with request ownership, de-dup, and cancel recovery. */
internal class NoteListPager<T>(private val identity: (T) -> String) {

    var items: List<T> = emptyList()
        private set
    var nextCursor: String? = null
        private set

    var loading = false
        private set
    var loaded = false
        private set
    var retryRefresh = true
        private set
    var failed = false
        private set
    private val seen = mutableSetOf<String>()
    private var pendingRequest: Request? = null
    private var owner: AccountEpochToken? = null

    class Request internal constructor(
        val cursor: String?,
        internal val previousFailure: Boolean,
        internal val previousRetryRefresh: Boolean
    )

    fun reset() {
        pendingRequest = null
        items = emptyList()
        loading = false
        loaded = false
        retryRefresh = true
        failed = false
        nextCursor = null
        owner = null
        seen.clear()
    }

    fun begin(token: AccountEpochToken, refresh: Boolean): Request? {
        // A new account token discards all state, so pages from another account never mix.
        if (owner != token) reset()
        owner = token
        // Load-more needs an idle, loaded pager with a cursor; refresh always proceeds and
        // supersedes any in-flight request.
        if (!refresh && (loading || !loaded || nextCursor == null)) return null
        val request = Request(
            cursor = if (refresh) null else nextCursor,
            previousFailure = failed,
            previousRetryRefresh = retryRefresh
        )
        pendingRequest = request
        loading = true
        failed = false
        // Record the intent before the fetch; cancel() restores the previous value.
        retryRefresh = refresh
        return request
    }

    /**
     * Identity check: only the latest begun request may change state; stale responses are ignored.
     */
    fun accepts(request: Request): Boolean = pendingRequest === request

    fun cancel(request: Request) {
        if (!accepts(request)) return
        pendingRequest = null
        loading = false
        // A cancellation is a non-result, not a failure.
        // Restore the intent/status captured before begin() so no retry state is consumed.
        failed = request.previousFailure
        retryRefresh = request.previousRetryRefresh
    }

    fun accept(request: Request, page: NoteListPage<T>) {
        if (!accepts(request)) return
        pendingRequest = null
        loading = false
        val next = page.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
        // A cursor already seen on a follow-up page would loop, so it counts as failure and leaves
        // items and nextCursor unchanged.
        if (page.hasMore && (next == null || next == request.cursor ||
                (request.cursor != null && seen.contains(next)))) {
            // A missing, reused, or self-referential cursor is a server contract
            // violation. Keep accepted items and mark the load as failed.
            failed = true
            return
        }
        // A refresh starts a new cursor chain, so cursors from the old chain no longer count as
        // repeats.
        if (request.cursor == null) seen.clear()
        val merged = if (request.cursor == null) page.items else items + page.items
        // Keeps the first occurrence per identity; items repeated on a later page are dropped.
        items = merged.distinctBy(identity)
        loaded = true
        failed = false
        nextCursor = if (page.hasMore) next else null
        if (next != null) seen.add(next)
    }

    /**
     * Leaves items and cursor intact so the same cursor can be retried.
     */
    fun fail(request: Request) {
        if (!accepts(request)) return
        pendingRequest = null
        loading = false
        failed = true
    }
}
