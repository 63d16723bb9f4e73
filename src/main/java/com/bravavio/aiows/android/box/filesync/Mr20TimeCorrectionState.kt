/*
 * Holds one time correction's phase (pending, done or blocked), server identity, proposal, attempt
 * count, next retry time and last code.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20TimeCorrectionState(
    val phase: String = PENDING,
    val identity: Mr20TimeServerIdentity? = null,
    val proposal: Mr20TimeProposal? = null,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = 0L,
    val lastCode: String? = null,
) {
    companion object {
        const val PENDING = "pending"
        const val DONE = "done"
        const val BLOCKED = "blocked"
    }
}
