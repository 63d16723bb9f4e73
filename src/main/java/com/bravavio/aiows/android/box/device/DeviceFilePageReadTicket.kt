/*
 * Records the scope, session epoch and generation that a page read started under, so its result
 * can be dropped once any of them changes.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope

data class DeviceFilePageReadTicket(
    val scope: DeviceImportPresentationScope,
    val sessionEpoch: Long,
    val generation: Long
) {
    /**
     * A null current session epoch makes the ticket stale even when the other fields match.
     */
    fun isCurrent(
        currentScope: DeviceImportPresentationScope,
        currentSessionEpoch: Long?,
        currentGeneration: Long
    ): Boolean = scope == currentScope &&
        currentSessionEpoch != null &&
        sessionEpoch == currentSessionEpoch &&
        generation == currentGeneration
}
