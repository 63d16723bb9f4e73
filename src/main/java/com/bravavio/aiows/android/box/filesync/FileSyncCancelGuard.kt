package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.Job

internal object FileSyncCancelGuard {
    /**
     * Clamps to the smallest of the three, with negatives as zero; for example 500, 400, 450 gives
     * 400.
     */
    internal fun trustedBytesWhenPreservingFile(
        requested: Long,
        recorded: Long,
        actual: Long,
    ): Long = requested.coerceAtLeast(0L)
        .coerceAtMost(recorded.coerceAtLeast(0L))
        .coerceAtMost(actual.coerceAtLeast(0L))

    internal fun preservesUnfinishedFileForDeviceSwitch(
        current: ImportTaskIdentity?,
        selected: ImportTaskIdentity?,
        selectedWorker: Job? = null,
        currentWorker: Job? = null,
    ): Boolean = if (current != null) {
        // With a current task, the unfinished file is kept only when the selection is the same
        // attempt.
        selected?.sameAttempt(current) == true
    } else {
        // Without a current task, the selected worker must be the very same unfinished job as the
        // current one.
        selected != null && selectedWorker != null && selectedWorker === currentWorker && !selectedWorker.isCompleted
    }

    /**
     * The current file is truncated on cancel only when no local card was
     * persisted, the file exists and it is not being preserved.
     */
    fun shouldShrinkCurrentFileOnCancel(
        localCardPersisted: Boolean,
        fileExists: Boolean,
        preserveUnfinishedFile: Boolean = false,
    ): Boolean = !localCardPersisted && fileExists && !preserveUnfinishedFile
}
