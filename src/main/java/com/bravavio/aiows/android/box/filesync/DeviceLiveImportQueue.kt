/*
 * Works on a live import request whose file list can change while files are being imported. A
 * caller refreshes the list and then picks the next eligible file that has not been handled yet.
 * It can also check whether pending files are still being held back, and can wait up to about five
 * seconds for a pending manual admission to clear.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal fun DeviceFileImportRequest.refreshedLiveQueue(): DeviceFileImportRequest {
    // Requests without a live provider keep their fixed file list.
    val provider = liveFiles ?: return this
    // A null result from the provider means this attempt lost its queue, so the attempt is
    // cancelled rather than run on a stale list.
    val fresh = provider()
        ?: throw CancellationException("the original import attempt no longer owns its queue")
    return copy(files = fresh)
}

/**
 * Returns -1 when no file qualifies. When a manual selection is active, only files from that
 * selection, or files that were accepted, count.
 */
internal fun DeviceFileImportRequest.nextLiveIndex(processed: Set<String>): Int =
    files.indexOfFirst { file ->
        val key = file.key(identity.deviceMac)
        key !in processed &&
            (file.state == ImportFileState.WAITING || file.state == ImportFileState.IMPORTING) &&
            (manualSelectionId == null ||
                file.manualSelectionId == manualSelectionId ||
                file.manualSelectionAccepted == true) &&
            (admission == null || admission.canPrepareFile(key))
    }

/**
 * Uses the same processed and state tests as `nextLiveIndex` but skips the selection and admission
 * filters, so it is true when files are still pending but being held back.
 */
internal fun DeviceFileImportRequest.hasHeldRemainder(processed: Set<String>): Boolean =
    files.any { file ->
        file.key(identity.deviceMac) !in processed &&
            (file.state == ImportFileState.WAITING || file.state == ImportFileState.IMPORTING)
    }

internal suspend fun awaitPendingManualAdmission(
    pending: (() -> Boolean)?,
    current: () -> Boolean
): Boolean {
    // False right away when nothing is pending, and true as soon as the pending state clears while
    // the attempt is still current.
    if (pending?.invoke() != true) return false
    // Poll up to 100 times, 50 ms apart, while the current attempt stays valid.
    repeat(100) {
        if (!current()) return false
        if (pending?.invoke() != true) return true
        delay(50)
    }
    return false
}
