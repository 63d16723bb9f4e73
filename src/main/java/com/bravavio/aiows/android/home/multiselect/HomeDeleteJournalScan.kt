/*
 * Pairs parsed journal records with the id strings marked unreadable.
 */
package com.bravavio.aiows.android.home.multiselect

data class HomeDeleteJournalScan(
    val records: List<HomeDeleteRecord>,
    val unreadableIds: List<String>,
)
