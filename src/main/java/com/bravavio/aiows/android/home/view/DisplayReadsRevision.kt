package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.CardCacheReadRevision

/**
 * Current cache revision of a [CardCacheReadRevision], exposed as a `() -> Long`.
 */
internal class DisplayReadsRevision(
    private val revision: CardCacheReadRevision,
) : () -> Long {
    /**
     * Calls current() on every invocation, so each read sees the latest revision.
     */
    override fun invoke(): Long = revision.current()
}
