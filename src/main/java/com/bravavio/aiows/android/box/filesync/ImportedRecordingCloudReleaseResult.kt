/*
 * Outcome of a release attempt: Ready carries the ledger row and whether this call released it,
 * while Blocked carries the reason.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

sealed interface ImportedRecordingCloudReleaseResult {
    data class Ready(
        val row: CardFileInfoEntity,
        val releasedNow: Boolean,
    ) : ImportedRecordingCloudReleaseResult

    data class Blocked(val reason: ImportedRecordingCloudReleaseBlockReason) : ImportedRecordingCloudReleaseResult
}
