package com.bravavio.aiows.android.box.filesync

/**
 * Applies one asynchronous catalog-check completion only when both scope and session epoch still
 * match the identity it was started with.
 */
object DeviceCatalogCompletion {
    fun dispatch(
        identity: DeviceCatalogCheckIdentity?,
        currentScope: DeviceImportPresentationScope,
        currentSessionEpoch: Long?,
        onReviewChanged: () -> Unit,
        onFilesReady: () -> Unit = {},
    ): Boolean {
        // A missing identity or a stale scope or epoch drops the completion without running either
        // callback.
        if (identity == null || !identity.matches(currentScope, currentSessionEpoch)) return false
        // Review state is updated before the files-ready hook so that hook sees the refreshed
        // review.
        onReviewChanged()
        onFilesReady()
        return true
    }
}
