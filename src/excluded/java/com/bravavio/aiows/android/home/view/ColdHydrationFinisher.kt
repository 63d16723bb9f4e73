/*
 * Clears the fragment's cold metadata hydration pending flag when invoked, but only if the ticket,
 * epoch snapshot and context captured at construction still pass the fragment's current check;
 * otherwise the flag is left as is.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession

internal class ColdHydrationFinisher(
    private val fragment: HomeFragment,
    private val ticket: VisibleReadSession.Ticket,
    private val requestEpoch: AccountEpochGate.Snapshot,
    private val requestContext: Context
) {
    operator fun invoke() {
        if (fragment.current(ticket, requestEpoch, requestContext)) {
            fragment.coldMetadataHydrationPending = false
        }
    }
}
