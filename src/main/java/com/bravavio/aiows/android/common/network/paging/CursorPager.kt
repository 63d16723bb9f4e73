package com.bravavio.aiows.android.common.network.paging

/**
 * The thin, cursor-only paging controller. It holds exactly one [PageCursor] and never exposes a
 * page number — forward paging only.
 */
class CursorPager {

    /**
     * Holds at most one iteration; starting a new query key replaces the previous token rather
     * than keeping one per key.
     */
    private var cursor: PageCursor? = null

    /**
     * The opaque token to resume an iteration that was started under [queryKey], or `null` when
     * there is no iteration for that key — i.e. the caller must start from the beginning.
     *
     * Returns the held token only while it still matches [queryKey]. A stale token is never
     * replayed against a different question: changing a filter, search, sort, or any other
     * parameter resumes from the beginning.
     */
    fun tokenFor(queryKey: String): String? =
        cursor?.takeIf { it.queryKey == queryKey }?.token

    /** Advance to [page]'s continuation, dropping the iteration when the page is final. */
    fun accept(page: Paged<*>) = accept(page.next)

    /**
     * Advance to [next]. A `null` [next] means the iteration is exhausted, so the held cursor is
     * cleared and the next [tokenFor] resumes from the beginning. The cursor is otherwise opaque:
     * it is stored and replayed verbatim, never inspected for ordering.
     */
    fun accept(next: PageCursor?) {
        // Passing a cursor minted for another key also replaces the held one, so the old key's
        // next tokenFor returns null.
        cursor = next
    }
}
