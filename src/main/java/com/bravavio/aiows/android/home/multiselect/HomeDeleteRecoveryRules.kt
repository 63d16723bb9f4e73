/*
 * Decides, for a multi-item home delete record, which members may still be dispatched, whether a
 * cloud batch operation and its items belong to the record, which phase the record has reached and
 * when a fresh confirmation is needed. Every function is stateless and reads a HomeDeleteRecord
 * together with cloud batch data, cloud selection snapshots or device deletion tasks.
 * requireMembership runs matchesReceipt plus structural checks and throws on the first mismatch.
 * memberState turns item status strings into member states, which phase then combines with
 * originalsComplete, receipt counts and cardsAtTarget.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.DeviceDeletionPhase
import com.bravavio.aiows.android.box.filesync.DeviceDeletionSource
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.common.network.bean.CloudBatchItem
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.home.data.SampleCards

object HomeDeleteRecoveryRules {
    /**
     * True only for an id that is one of the record's samples and that SampleCards also recognises
     * as a canonical sample id.
     */
    fun canonical(record: HomeDeleteRecord, id: String) =
        id in record.samples && SampleCards.isCanonicalSampleId(id)

    /**
     * A null state is not in the set, so a member with no recorded state never counts as settled.
     */
    fun settled(state: HomeDeleteMemberState?) = state in setOf(
        HomeDeleteMemberState.SUCCEEDED,
        HomeDeleteMemberState.VERIFIED_TARGET,
    )

    fun mayDispatch(
        record: HomeDeleteRecord,
        id: String,
        explicitCanonicalContinuation: Boolean,
    ): Boolean {
        // LOCAL records are never dispatched from here, and ids outside the record's members are
        // refused.
        if (record.mode == HomeDeleteMode.LOCAL || id !in record.members) return false
        // In CLOUD mode only sample ids can pass this point.
        if (
            record.mode == HomeDeleteMode.CLOUD &&
            id !in record.samples
        ) return false
        // These phases block dispatch; ACCEPTED, ATTENTION and other phases fall through to the
        // per-member check.
        if (record.phase in setOf(
                HomeDeletePhase.CANCELLED,
                HomeDeletePhase.COMPLETE,
                HomeDeletePhase.EXPIRED,
                HomeDeletePhase.VERIFIED_CURRENT,
            )
        ) return false
        // A member with no recorded state is treated as PENDING, so it is dispatchable.
        val state = record.memberStates[id] ?: HomeDeleteMemberState.PENDING
        return when (state) {
            HomeDeleteMemberState.PENDING -> true
            // A REJECTED or UNKNOWN member is retried only when the caller passes
            // explicitCanonicalContinuation and the id is a canonical sample; a rejected
            // non-sample stays blocked even with the flag.
            HomeDeleteMemberState.UNKNOWN,
            HomeDeleteMemberState.REJECTED,
            -> explicitCanonicalContinuation && canonical(record, id)
            HomeDeleteMemberState.SUCCEEDED,
            HomeDeleteMemberState.VERIFIED_TARGET,
            -> false
        }
    }

    /**
     * Every clause must hold. Without a stored receipt, the first confirmation clause requires
     * confirmationRequestId to equal requestKey; the later clause also accepts a null confirmation
     * id. selectedCount is compared with members.size, while samples and ids are compared as sets,
     * and ids is ignored when null.
     */
    fun matchesReceipt(
        record: HomeDeleteRecord,
        operation: CloudBatchOperation,
    ): Boolean =
        record.mode == HomeDeleteMode.CLOUD &&
            operation.execution == "server" &&
            operation.entityType == "recording" &&
            operation.action == record.action &&
            operation.selectionId == record.snapshot?.selectionId &&
            // With a stored receipt the operation ids must agree; otherwise the confirmation request must match.
            (
                record.receipt?.let { it.operationId == operation.operationId }
                    ?: (operation.confirmationRequestId == record.requestKey)
                ) &&
            (
                operation.confirmationRequestId == null ||
                    operation.confirmationRequestId == record.requestKey
                ) &&
            operation.selectedCount == record.members.size &&
            operation.clientSampleIds.toSet() == record.samples &&
            (operation.ids == null || operation.ids.toSet() == record.members.toSet())

    /**
     * Each check throws IllegalStateException on failure. Since items.size equals serverCount and
     * the positions form exactly 0 until serverCount, every position appears once; for serverCount
     * 3 the positions must be {0, 1, 2}. Item ids plus client sample ids must cover the members
     * exactly, and no item may be a sample, so samples and server items never overlap.
     */
    fun requireMembership(
        record: HomeDeleteRecord,
        operation: CloudBatchOperation,
        items: List<CloudBatchItem>,
    ) {
        operation.validated()
        check(matchesReceipt(record, operation))
        check(items.size == operation.serverCount)
        check(items.map { it.itemId }.distinct().size == items.size)
        check(items.map { it.position }.toSet() == (0 until operation.serverCount).toSet())
        check(
            (items.map { it.itemId }.toSet() + operation.clientSampleIds) ==
                record.members.toSet(),
        )
        check(items.none { it.itemId in record.samples })
        check(
            items.all {
                it.status in setOf("pending", "in_flight", "succeeded", "failed", "skipped", "unknown")
            },
        )
        check(items.all { it.currentState in setOf("active", "trashed", "absent", "unavailable") })
    }

    /**
     * Any status outside these six strings throws. in_flight maps to PENDING, which mayDispatch
     * treats as dispatchable.
     */
    fun memberState(status: String): HomeDeleteMemberState = when (status) {
        "pending", "in_flight" -> HomeDeleteMemberState.PENDING
        "succeeded" -> HomeDeleteMemberState.SUCCEEDED
        "unknown" -> HomeDeleteMemberState.UNKNOWN
        "failed", "skipped" -> HomeDeleteMemberState.REJECTED
        else -> error("Unsupported batch item status")
    }

    fun needsNewConfirmation(record: HomeDeleteRecord): Boolean {
        // Expiry wins over everything, even when the cards already sit at their target.
        if (record.phase == HomeDeletePhase.EXPIRED) return true
        if (cardsAtTarget(record)) return false
        // Otherwise a new confirmation is needed when the receipt is unavailable, when a MANUAL
        // record holds an UNKNOWN or REJECTED non-canonical member that mayDispatch can never
        // retry, or when a finished CLOUD receipt leaves a non-sample member that is not both
        // SUCCEEDED and trashed.
        return record.receiptUnavailable ||
            (
                record.mode == HomeDeleteMode.MANUAL &&
                    record.members.any {
                        !canonical(record, it) &&
                            record.memberStates[it] in setOf(
                                HomeDeleteMemberState.UNKNOWN,
                                HomeDeleteMemberState.REJECTED,
                            )
                    }
                ) ||
            (
                record.mode == HomeDeleteMode.CLOUD &&
                    record.receipt?.finished == true &&
                    record.members.any { id ->
                        id !in record.samples &&
                            !(
                                record.memberStates[id] == HomeDeleteMemberState.SUCCEEDED &&
                                    record.currentStates[id] == "trashed"
                                )
                    }
                )
    }

    fun cardsAtTarget(record: HomeDeleteRecord): Boolean {
        // Needs a positive verification time and a current state for exactly the members, with no
        // extra or missing keys.
        val verifiedAt = record.verifiedAtMillis ?: return false
        if (verifiedAt <= 0L || record.currentStates.keys != record.members.toSet()) return false
        // Expected states: every member local_absent for LOCAL records, otherwise absent for
        // samples and trashed for the rest.
        return record.members.all { id ->
            val expected = when {
                record.mode == HomeDeleteMode.LOCAL -> "local_absent"
                id in record.samples -> "absent"
                else -> "trashed"
            }
            record.currentStates[id] == expected
        }
    }

    fun originalsComplete(
        record: HomeDeleteRecord,
        tasks: List<DeviceDeletionTask>,
    ): Boolean {
        // When originals are required, every prepared task id must appear among the tasks, and at
        // least one must be prepared.
        val relevant = tasks.filter { it.id in record.preparedTaskIds }
        if (!record.originalsRequired) return true
        if (record.preparedTaskIds.isEmpty() || relevant.size != record.preparedTaskIds.size) return false
        // Each prepared task must match the owner, the confirmed generation, the API origin when
        // it is set, the CARD_TRASH source and the DELETED phase, and it must pair with an
        // original by target, by proof id (either bare or with the deletion-copy- prefix) and by
        // the same set of card ids.
        return relevant.all { task ->
            task.ownerFingerprint == record.owner.fingerprint &&
                task.accountGeneration == record.confirmedGeneration &&
                (task.homeApiOrigin == null || task.homeApiOrigin == record.owner.apiOrigin) &&
                task.source == DeviceDeletionSource.CARD_TRASH &&
                task.phase == DeviceDeletionPhase.DELETED &&
                record.originals.any { original ->
                    original.target == task.target &&
                        task.proofId in setOf(original.proofId, "deletion-copy-${original.proofId}") &&
                        original.cardIds.toSet() == task.cards.map { it.cardId }.toSet()
                }
        } && record.originals.all { original -> relevant.any { it.target == original.target } }
    }

    fun phase(
        record: HomeDeleteRecord,
        tasks: List<DeviceDeletionTask>,
    ): HomeDeletePhase {
        // These phases are sticky; COMPLETE is not listed, so it is recomputed on every call.
        if (record.phase in setOf(
                HomeDeletePhase.CANCELLED,
                HomeDeletePhase.EXPIRED,
                HomeDeletePhase.VERIFIED_CURRENT,
            )
        ) return record.phase
        val samplesSettled = record.samples.all { settled(record.memberStates[it]) }
        val allSettled = record.members.all { settled(record.memberStates[it]) }
        val anyVerified = record.memberStates.values.any {
            it == HomeDeleteMemberState.VERIFIED_TARGET
        }
        val originals = originalsComplete(record, tasks)
        // With a receipt, it must be finished, the failed, skipped and unknown counts must sum to
        // zero and every non-sample member must be trashed; null counts give false, and getValue
        // throws if one of the three keys is missing. Without a receipt, this holds only outside
        // CLOUD mode.
        val receiptComplete = record.receipt?.let { receipt ->
            receipt.finished && receipt.counts?.let { counts ->
                counts.getValue("failed").toInt() + counts.getValue("skipped").toInt() +
                    counts.getValue("unknown").toInt() == 0 &&
                    record.members.filterNot { it in record.samples }
                        .all { record.currentStates[it] == "trashed" }
            } == true
        } ?: (record.mode != HomeDeleteMode.CLOUD)
        // Unlike cardsAtTarget, this accepts any non-null verification time and has no
        // local_absent case.
        val verificationComplete = record.verifiedAtMillis != null &&
            record.currentStates.keys == record.members.toSet() &&
            record.members.all { id ->
                record.currentStates[id] ==
                    if (id in record.samples) "absent" else "trashed"
            }
        // Cards already at target together with complete originals verify the record regardless of
        // member states.
        if (cardsAtTarget(record) && originals) return HomeDeletePhase.VERIFIED_CURRENT
        if (allSettled && samplesSettled && originals && receiptComplete && anyVerified &&
            verificationComplete
        ) return HomeDeletePhase.VERIFIED_CURRENT
        // Everything settled with no VERIFIED_TARGET member yields COMPLETE; with such a member
        // and no full verification, control falls through to ATTENTION.
        if (allSettled && samplesSettled && originals && receiptComplete && !anyVerified) {
            return HomeDeletePhase.COMPLETE
        }
        // An unfinished receipt means the server is still working; a finished or absent receipt
        // leaves the record needing attention.
        return if (record.receipt?.finished == false) {
            HomeDeletePhase.ACCEPTED
        } else {
            HomeDeletePhase.ATTENTION
        }
    }

    fun review(
        record: HomeDeleteRecord,
        active: CloudSelectionSnapshot,
        trashed: CloudSelectionSnapshot,
    ): HomeDeleteRecoveryEngine.Review {
        // A recording in both snapshots would make its current state ambiguous, so the review is
        // refused.
        active.validated()
        trashed.validated()
        val activeIds = active.items.map { it.id }.toSet()
        val trashedIds = trashed.items.map { it.id }.toSet()
        check(activeIds.intersect(trashedIds).isEmpty()) {
            "Current recording snapshots conflict"
        }
        val current = record.members.filter { it in activeIds }
        // Members found in neither snapshot are recorded as unavailable.
        val states = record.members.associateWith { id ->
            when (id) {
                in activeIds -> "active"
                in trashedIds -> "trashed"
                else -> "unavailable"
            }
        }
        // Active sample items among current members must equal the record's samples that are still
        // current; for samples {a, b} and current [a, c], the active snapshot must flag a, and
        // only a, as a sample.
        val sampleIds = active.items.filter { it.id in current && it.isSample }.map { it.id }
        check(sampleIds.toSet() == (record.samples intersect current.toSet()).toList().toSet())
        return HomeDeleteRecoveryEngine.Review(record, active, current, states)
    }
}
