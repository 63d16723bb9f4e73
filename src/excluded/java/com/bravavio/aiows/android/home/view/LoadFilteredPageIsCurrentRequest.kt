/*
 * Captures the fragment, read ticket, generation and account epoch snapshot with its gate as a
 * no-argument Boolean function, so the current-request check can run later.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession

/**
 * Function reference used within: HomeFragment.loadFilteredPage
 */
internal class LoadFilteredPageIsCurrentRequest(
    private val fragment: HomeFragment,
    private val ticket: VisibleReadSession.Ticket,
    private val generation: Long,
    private val epoch: AccountEpochGate.Snapshot,
    private val gate: AccountEpochGate,
) : () -> Boolean {
    /**
     * Nothing is cached: each invocation calls the check anew with the captured values.
     */
    override fun invoke(): Boolean =
        loadFilteredPageIsCurrentRequest(fragment, ticket, generation, epoch, gate)
}
