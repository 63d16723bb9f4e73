package com.bravavio.aiows.android.box.filesync

/**
 * Pairs a target with the proof and card ids tied to the deletion request.
 */
data class DeviceDeletionIntent(
    val target: DeviceDeletionTarget,
    val proofId: String,
    val cardIds: List<String>,
    /** Whether the target already has an import owner. */
    val targetHasImportOwner: Boolean = false,
)
