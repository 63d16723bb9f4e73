/*
 * Holds one request's ticket, epoch snapshot and context and, when called as a function, returns
 * the fragment's live verdict on whether they are still current.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession

internal class SyncCurrentCheckThird(
    private val fragment: HomeFragment,
    private val ticket: VisibleReadSession.Ticket,
    private val requestEpoch: AccountEpochGate.Snapshot,
    private val requestContext: Context
) : () -> Boolean {
    override fun invoke(): Boolean = fragment.current(ticket, requestEpoch, requestContext)
}
