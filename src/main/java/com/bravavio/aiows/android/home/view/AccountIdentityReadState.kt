/*
 * Tracks one identities load at a time: begin hands out a revision ticket, complete accepts only
 * the latest ticket's result, and authoritative overrides both and makes any outstanding ticket
 * stale.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.IdentitiesData

class AccountIdentityReadState {
    var snapshot: IdentitiesData? = null
        private set
    var loading: Boolean = false
        private set
    var failed: Boolean = false
        private set
    private var revision: Long = 0

    val canManage: Boolean
        get() = snapshot != null && !loading && !failed

    fun begin(): Long? {
        // Returns null rather than starting a second overlapping load.
        if (loading) return null
        loading = true
        failed = false
        return ++revision
    }

    fun complete(ticket: Long, result: Result<IdentitiesData>): Boolean {
        // A stale ticket is dropped and returns false, e.g. ticket 1 after authoritative moved
        // revision to 2.
        if (ticket != revision || !loading) return false
        loading = false
        failed = result.isFailure
        // On failure the previous snapshot stays, but failed keeps canManage false.
        result.getOrNull()?.let { snapshot = it }
        return true
    }

    fun authoritative(value: IdentitiesData) {
        revision += 1L
        snapshot = value
        loading = false
        failed = false
    }
}
