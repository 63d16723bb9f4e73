/*
 * Packages the fragment, display ticket, read generation and account snapshot with its gate into a
 * no-argument Boolean function, so the current-display check can run later.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession

/**
 * Function reference used within: HomeFragment.loadNextPage
 */
internal class LoadNextPageCurrentDisplay(
    private val fragment: HomeFragment,
    private val displayTicket: VisibleReadSession.Ticket,
    private val readGeneration: Long,
    private val readAccount: AccountEpochGate.Snapshot,
    private val readGate: AccountEpochGate,
) : () -> Boolean {
    /**
     * Forwards the captured values unchanged, and no result is kept between calls.
     */
    override fun invoke(): Boolean =
        loadNextPageCurrentDisplay(fragment, displayTicket, readGeneration, readAccount, readGate)
}
