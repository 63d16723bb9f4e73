/*
 * Moves the ticket retirement onto Dispatchers.IO and suspends until it finishes or throws.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RetireJournalTicketsOnIo(
    private val appContext: Context,
    private val retirements: HomeDeleteJournalRetirements,
) {
    /**
     * A new RetireJournalTicketsIo is built per call; its exceptions pass out through withContext.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) { RetireJournalTicketsIo(appContext, retirements)() }
}
