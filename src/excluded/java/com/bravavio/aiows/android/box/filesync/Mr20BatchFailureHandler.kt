/*
 * Forwards a failed import batch and its reason to the coordinator's MR20 import lifecycle.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20BatchFailureHandler(private val coordinator: FileSyncCoordinator) {
    suspend operator fun invoke(identity: ImportTaskIdentity, reason: String) {
        coordinator.mr20ImportLifecycle.onBatchFailed(identity, reason)
    }
}
