/*
 * Passes the coordinator's MR20 delete block reason, or its null, through unchanged.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20DeleteBlockReasonStep(private val coordinator: FileSyncCoordinator) {
    suspend fun invoke(): String? = coordinator.mr20DeleteBlockReason()
}
