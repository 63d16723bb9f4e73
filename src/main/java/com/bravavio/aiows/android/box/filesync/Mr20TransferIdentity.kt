/*
 * Ties an import task identity to the session epoch it ran under.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20TransferIdentity(
    val task: ImportTaskIdentity,
    val sessionEpoch: Long,
) {
    /**
     * Checks the epoch first, so task.sameAttempt runs only when epochs match.
     */
    fun sameAttempt(other: Mr20TransferIdentity): Boolean =
        sessionEpoch == other.sessionEpoch &&
            task.sameAttempt(other.task)
}
