/*
 * Hands a manual submission that was not accepted to the coordinator to abort and returns its
 * apply result.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun abortManualSubmission(
    coordinator: FileSyncCoordinator,
    submission: ManualImportSubmission,
): ImportTaskApplyResult {
    return coordinator.abortUnacceptedManualSubmission(submission)
}
