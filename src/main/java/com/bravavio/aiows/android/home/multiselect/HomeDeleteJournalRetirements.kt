/*
 * Holds retirement tickets together with a flag marking the scope as unresolved.
 */
package com.bravavio.aiows.android.home.multiselect

data class HomeDeleteJournalRetirements(
    val tickets: List<HomeDeleteRetirementTicket>,
    val scopeUnresolved: Boolean,
)
