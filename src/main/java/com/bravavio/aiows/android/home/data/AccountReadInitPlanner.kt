/*
 * Works out the initial read state for an account: the unread local IDs, but only when local
 * history exists; whether there are few enough to set up (at most 2000); and which explicitly read
 * items created after atMs migrate as read.
 */
package com.bravavio.aiows.android.home.data

object AccountReadInitPlanner {
    fun unread(candidates: List<LocalReadCandidate>, hasLocalHistory: Boolean): List<String> =
        if (hasLocalHistory) candidates.filterNot { it.read }.map { it.id }.distinct() else emptyList()

    fun canInitialize(unread: List<String>): Boolean = unread.size <= 2000
    fun migration(candidates: List<LocalReadCandidate>, applied: Boolean, atMs: Long): Map<String, Boolean> =
        if (applied) emptyMap() else candidates
            .filter { it.explicitlyRead && it.createdAtMs.let { created -> created != null && created > atMs } }
            .associate { it.id to true }
}
