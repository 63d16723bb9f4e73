/*
 * Storage contract for the journal: raw JSON strings keyed by owner and id, listed per owner,
 * written with an expected prior value and a runtime, and cleared per owner.
 */
package com.bravavio.aiows.android.home.multiselect

internal interface HomeDeleteJournalPersistence {
    fun read(owner: HomeDeleteOwner, id: String): String?
    fun ids(owner: HomeDeleteOwner): List<String>
    fun write(
        owner: HomeDeleteOwner,
        id: String,
        expected: String?,
        value: String,
        runtime: HomeDeleteJournalRuntime
    ): Boolean
    fun clearOwner(owner: HomeDeleteOwner)
}
