/*
 * Exposes the coordinator's bond-import window check as a predicate that is re-read on every call.
 */
package com.bravavio.aiows.android.box.filesync

private fun FileSyncCoordinator.bondImportModeWindowCheck(): () -> Boolean =
    this::isBondImportModeControlWindowOpen
