/*
 * Waits a delay clamped to between one second and six hours, then, if the lease is still current,
 * clears the timer and wakes.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

internal suspend fun Mr20SyncBatchCoordinator.scheduleWake(
    delayMs: Long,
    lease: Mr20SyncBatchCoordinator.Lease,
) {
    delay(delayMs.coerceIn(1_000L, 21_600_000L))
    if (!current(lease)) return
    synchronized(lock) { timer = null }
    wake()
}
