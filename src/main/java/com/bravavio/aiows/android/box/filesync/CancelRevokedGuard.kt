/*
 * Runs a cancel action and records any failure other than cancellation by setting the
 * coordinator's persistenceFailed flag.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException

internal class CancelRevokedGuard(
    private val cancel: suspend () -> Unit,
    private val coordinator: DeviceDeletionCoordinator,
) {
    suspend operator fun invoke() {
        try {
            cancel()
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged, because otherwise the Exception branch below
            // would swallow it.
            throw error
        } catch (error: Exception) {
            coordinator.persistenceFailed.value = true
        }
    }
}
