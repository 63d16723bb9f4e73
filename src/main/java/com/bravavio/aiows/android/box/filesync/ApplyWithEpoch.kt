package com.bravavio.aiows.android.box.filesync

/**
 * Applies [mutation] at the epoch from the repository's epoch provider; rejects it when no
 * epoch is available.
 */
suspend fun ImportTaskRepository.applyWithEpoch(mutation: ImportTaskMutation): ImportTaskApplyResult {
    // Relaunch normalization is rejected here before the epoch is read, so it is never applied.
    if (mutation is ImportTaskMutation.AppRelaunched) {
        return ImportTaskApplyResult.Rejected(
            ImportTaskRejectReason.ILLEGAL_TRANSITION,
            "cold relaunch normalization is load-only",
        )
    }
    // A null epoch means the account gate is closed, so nothing is applied.
    val epoch = epochProvider()
        ?: return ImportTaskApplyResult.Rejected(ImportTaskRejectReason.EPOCH_MISMATCH, "account epoch gate not open")
    return applyWithCompletedCheckpoint(mutation, epoch)
}
