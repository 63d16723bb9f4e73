/*
 * Checks whether the cloud owner claims of a manual import are recorded in the local file ledger
 * under the current account owner. The import scope is checked before and after the database read,
 * so a result that spans a scope change is returned as null.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class InspectUploadedManualOwnersCheck(
    private val submission: ManualImportSubmission,
    private val coordinator: FileSyncCoordinator,
) {
    // true when every cloud claim is held by the current owner, false when none is,
    // null when only some are or the import scope changed meanwhile.
    suspend fun invoke(): Boolean? {
        // With no uploaded files there is nothing to own, so the answer is false without reading
        // the database.
        if (submission.uploadedFiles.isEmpty()) return false
        if (!coordinator.isManualImportScopeCurrent(submission, false)) return null
        val ownerFingerprint = AccountEpochGates.get(coordinator.context).snapshot().ownerFingerprint
            ?: return null
        // If two claims share a file key, only the last one is kept.
        val expected = submission.cloudOwnerClaims()
            .associate { it.fileKey to it.objectKeyHash }
        val entities = HeraLedgerDatabase.getInstance(coordinator.context)
            .cardFileInfoEntityDao()
            .queryAll()
            .filter { it.ownerFingerprint == ownerFingerprint }
        // A claim counts only when some entity has the same device file key and its object key
        // hashes to the claimed hash; entities with a null object key never match. For example, 2
        // matches out of 3 claims gives null.
        val owned = expected.count { (fileKey, objectKeyHash) ->
            entities.any { entity ->
                entity.deviceFileKey == fileKey &&
                    entity.objectKey?.let(::manualObjectKeyHash) == objectKeyHash
            }
        }
        if (!coordinator.isManualImportScopeCurrent(submission, false)) return null
        // When there are no claims, owned is 0 and the first branch returns false before the size
        // branch.
        return when (owned) {
            0 -> false
            expected.size -> true
            else -> null
        }
    }
}
