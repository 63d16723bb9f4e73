/*
 * Connects the ledger to Android: it stores the JSON under one key in a private SharedPreferences
 * file, and clears the journal for an owner when that owner's ticket is retired. Every operation,
 * including the persistence read and the compare-and-write, synchronizes on one lock held in the
 * companion object. Stores built from different contexts therefore still run one at a time.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context

internal class HomeDeleteRetirementStore(context: Context) {
    /**
     * Keeps only the application context, so the store does not hold on to a shorter-lived
     * context.
     */
    private val app = context.applicationContext
    private val prefs =
        app.getSharedPreferences("home_delete_retirements_v1", Context.MODE_PRIVATE)

    private val ledger = HomeDeleteRetirementLedger(
        object : HomeDeleteRetirementLedger.Persistence {
            override fun read(): String? = synchronized(lock) { prefs.getString("state", null) }

            // Only writes when the stored state still matches the expected one.
            override fun write(expected: String?, value: String): Boolean = synchronized(lock) {
                val current = prefs.getString("state", null)
                if (current != expected) return false
                // commit writes synchronously and returns whether it succeeded, which becomes the
                // result of write.
                prefs.edit().putString("state", value).commit()
            }
        }
    )

    fun confirmed(owner: HomeDeleteOwner): HomeDeleteRetirementTicket =
        synchronized(lock) { ledger.confirmed(owner) }

    fun unresolved(ownerFingerprint: String?) = synchronized(lock) {
        ledger.unresolved(ownerFingerprint)
    }

    fun pending(): HomeDeleteJournalRetirements = synchronized(lock) { ledger.pending() }

    fun retire(ticket: HomeDeleteRetirementTicket) = synchronized(lock) {
        // The journal is cleared while the shared lock is held, so other store calls wait until
        // clearOwner finishes.
        ledger.retire(ticket) { owner ->
            HomeDeleteJournalStore(app).clearOwner(owner)
        }
    }

    companion object {
        private val lock = Any()
    }
}
