/*
 * Each call builds one HomeDeleteRetirementStore and retires every ticket in retirements, on the
 * caller's dispatcher.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRetirementStore

/** 逐个退役 journal 中的 ticket。 */
internal class RetireJournalTicketsIo(
    private val appContext: Context,
    private val retirements: HomeDeleteJournalRetirements,
) {
    suspend operator fun invoke() {
        val store = HomeDeleteRetirementStore(appContext)
        // A throwing retire ends the loop; earlier tickets stay retired and later ones are not
        // tried.
        retirements.tickets.forEach { ticket -> store.retire(ticket) }
    }
}
