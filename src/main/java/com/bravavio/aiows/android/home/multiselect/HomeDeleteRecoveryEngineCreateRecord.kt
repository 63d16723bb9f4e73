/*
 * Builds and stores a delete record for the home multi-select flow. Before writing, it checks that
 * the mode, the cloud snapshot, the originals flag and the source selection agree with each other
 * and with any parent record. When originals are required, each deletion intent is matched to a
 * stored import proof and frozen into the record. The context must be current both before the
 * checks and just before the journal write, and the stored record is then published.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.FrozenImportProofEvidence
import com.bravavio.aiows.android.box.filesync.RoomDeviceDeletionPersistence
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import java.util.UUID

internal suspend fun HomeDeleteRecoveryEngine.createRecord(
    contextFresh: HomeDeleteContext,
    mode: HomeDeleteMode,
    snapshot: CloudSelectionSnapshot?,
    originalsRequired: Boolean,
    sourceSelection: CardDeviceDeletionSelection?,
    parentId: String?,
    members: List<String>,
    samples: Set<String>,
    undoWindow: Boolean,
): HomeDeleteRecord {
    check(contextFresh.isCurrent())
    // Cloud mode and a non-null snapshot go together, so CLOUD without a snapshot fails, and so
    // does LOCAL with one.
    require(mode == HomeDeleteMode.CLOUD == (snapshot != null))
    require(!originalsRequired || mode != HomeDeleteMode.LOCAL)
    require(originalsRequired == (sourceSelection != null))
    val expectedAccount = DeviceDeletionAccount(contextFresh.owner.fingerprint, contextFresh.token.generation)
    // A given parentId must resolve to a journal record for this owner, or creation fails.
    val existing = parentId?.let { requireNotNull(journal.read(contextFresh.owner, it)) }
    require(existing == null || existing.originalsRequired == originalsRequired) { "original-source scope cannot be discarded" }
    // A child that requires originals must have a parent confirmed under the current token
    // generation.
    require(existing == null || !originalsRequired || existing.confirmedGeneration == contextFresh.token.generation)
    val nextOriginals = if (!originalsRequired) emptyList() else {
        val verified = requireNotNull(sourceSelection)
        require(verified.account == expectedAccount && verified.intents.isNotEmpty())
        val persistence = RoomDeviceDeletionPersistence(HeraLedgerDatabase.getInstance(app))
        // Every original must be backed by a valid import proof of this owner for the same target.
        verified.intents.map { intent ->
            require(!intent.targetHasImportOwner && intent.cardIds.none(samples::contains))
            val proof = requireNotNull(persistence.proof(intent.proofId, expectedAccount.ownerFingerprint))
            // Only a valid root proof, with no sourceProofId and the exact requested id, is
            // accepted.
            require(proof.isValid() && proof.id == intent.proofId && proof.sourceProofId == null)
            require(proof.ownerFingerprint == expectedAccount.ownerFingerprint && proof.target == intent.target)
            HomeDeleteOriginal(intent.target, intent.proofId, intent.cardIds, FrozenImportProofEvidence.from(proof))
        }
    }
    // The lists are compared in order, so reordered intents also fail.
    require(existing == null || !originalsRequired || existing.originals == nextOriginals) {
        "a new card confirmation cannot renew a changed original-file proof or range"
    }
    // The suspending reads above may take time, so the context is checked again before writing.
    check(contextFresh.isCurrent())
    return journal.create(
        HomeDeleteRecord(
            id = UUID.randomUUID().toString(), owner = contextFresh.owner,
            confirmedGeneration = contextFresh.token.generation, createdAtMillis = System.currentTimeMillis(),
            action = if (mode == HomeDeleteMode.LOCAL) "remove_local" else "trash",
            mode = mode, members = members.toList(), samples = samples.toSet(),
            requestKey = snapshot?.let { HomeDeleteRecord.confirmationKey(it, members, "trash") }
                ?: UUID.randomUUID().toString(),
            parentId = parentId, snapshot = snapshot,
            originalsRequired = originalsRequired, originals = nextOriginals,
            preparedTaskIds = if (originalsRequired) existing?.preparedTaskIds ?: emptySet() else emptySet(),
            phase = if (undoWindow) HomeDeletePhase.UNDO else HomeDeletePhase.READY,
        ),
        contextFresh.journalRuntime(),
    ).also { publish(it, contextFresh) }
}
