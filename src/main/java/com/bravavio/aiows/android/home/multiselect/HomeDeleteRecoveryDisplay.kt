/*
 * Turns a HomeDeleteRecord for a multi-item delete, plus related device deletion tasks, into
 * yes/no checks and localized text. pending and originalsNeedNewConfirmation classify a record's
 * state. summary builds one line of counts followed by failure lines. details puts that summary,
 * or a verified line, before one line per member and one line per device-side original task.
 * failureResource maps failure codes to strings for both text builders, and nothing is stored
 * between calls.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.filesync.DeviceDeletionBlock
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCardState
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPhase
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.common.utils.CardDeletionFailureCode

internal object HomeDeleteRecoveryDisplay {
    /**
     * EXPIRED and UNKNOWN are outside the excluded set, so records in those phases still count as
     * pending.
     */
    fun pending(record: HomeDeleteRecord): Boolean =
        record.phase !in setOf(HomeDeletePhase.CANCELLED, HomeDeletePhase.COMPLETE, HomeDeletePhase.VERIFIED_CURRENT)

    fun needsReview(record: HomeDeleteRecord): Boolean = HomeDeleteRecoveryRules.needsNewConfirmation(record)

    fun originalsNeedNewConfirmation(
        record: HomeDeleteRecord,
        generation: Long,
        tasks: List<DeviceDeletionTask>
    ): Boolean {
        // The order of checks matters: a record that needs no originals never needs
        // re-confirmation, even when its receipt is unavailable.
        if (!record.originalsRequired) return false
        // A changed generation forces re-confirmation regardless of task state; for example,
        // confirmedGeneration 4 against generation 5 returns true.
        if (record.receiptUnavailable || record.confirmedGeneration != generation) return true
        // A prepared task that was cancelled, blocked or is restoring cards invalidates the confirmation.
        val related = tasks.any { task ->
            task.id in record.preparedTaskIds && (
                task.phase == DeviceDeletionPhase.CANCELLED ||
                    task.block == DeviceDeletionBlock.CARD_OPERATION ||
                    task.cards.any {
                        it.state in setOf(
                            DeviceDeletionCardState.RESTORING,
                            DeviceDeletionCardState.RESTORED
                        )
                    }
                )
        }
        return related
    }

    /**
     * The when has no else branch, so every CardDeletionFailureCode needs its own branch here.
     */
    fun failureResource(code: CardDeletionFailureCode): Int = when (code) {
        CardDeletionFailureCode.IN_PROGRESS -> R.string.card_delete_in_progress
        CardDeletionFailureCode.PREPARATION -> R.string.card_source_schedule_failed
        CardDeletionFailureCode.REJECTED -> R.string.home_card_delete_failed
    }

    fun summary(context: Context, record: HomeDeleteRecord): String {
        // The early returns run in priority order: expired, then an unfinished receipt, then
        // required originals with nothing prepared and no member results.
        if (record.phase == HomeDeletePhase.EXPIRED) {
            return context.getString(R.string.cloud_selection_expired)
        }
        // A null receipt makes the comparison false, so a record without a receipt skips this
        // message.
        if (record.receipt?.finished == false && !record.receiptUnavailable) {
            return context.getString(R.string.delete_feedback_refresh_pending)
        }
        if (record.originalsRequired && record.preparedTaskIds.isEmpty() && record.memberStates.isEmpty()) {
            return context.getString(R.string.card_source_schedule_failed)
        }

        val succeeded = record.memberStates.values.count { it == HomeDeleteMemberState.SUCCEEDED }
        val failed = record.memberStates.values.count { it == HomeDeleteMemberState.REJECTED }
        // For example, take 5 members with states {a: SUCCEEDED, b: UNKNOWN} and the receipt
        // unavailable. Unknown is then 1 + 3 = 4, because the three members with no state are
        // added in. The first branch covers an UNKNOWN phase with no states at all, where every
        // member counts.
        val unknown = if (record.phase == HomeDeletePhase.UNKNOWN && record.memberStates.isEmpty()) {
            record.members.size
        } else {
            record.memberStates.values.count { it == HomeDeleteMemberState.UNKNOWN } +
                if (record.receiptUnavailable) {
                    record.members.count { member ->
                        val state = record.memberStates[member]
                        state == null || state == HomeDeleteMemberState.PENDING
                    }
                } else {
                    0
                }
        }
        val counts = buildList {
            if (succeeded > 0) add(context.getString(R.string.cloud_batch_count_succeeded, succeeded))
            if (failed > 0) add(context.getString(R.string.cloud_batch_count_failed, failed))
            if (unknown > 0) add(context.getString(R.string.cloud_batch_count_unknown, unknown))
            if (HomeDeleteMemberState.VERIFIED_TARGET in record.memberStates.values) {
                add(context.getString(R.string.delete_recovery_verified))
            }
        }
        // Codes are deduplicated, so three members rejected with the same code give one line; the
        // receipt-unavailable text always comes last.
        val failures = record.memberFailureCodes.values.distinct().map { code ->
            context.getString(failureResource(code))
        } + if (record.receiptUnavailable) {
            listOf(context.getString(R.string.delete_recovery_receipt_unavailable))
        } else {
            emptyList()
        }
        // With no non-zero counts, the total member count is shown instead. For example, 2
        // succeeded and 1 failed gives "succeeded · failed" followed by a newline and the failure
        // texts.
        return (counts.ifEmpty { listOf(context.getString(R.string.cloud_batch_total, record.members.size)) })
            .joinToString(" · ") + failures.takeIf { it.isNotEmpty() }?.let {
                "\n" + it.joinToString("\n")
            }.orEmpty()
    }

    fun details(
        context: Context,
        record: HomeDeleteRecord,
        originals: List<DeviceDeletionTask> = emptyList()
    ): String {
        // When cards are at their target, the verified text replaces the whole summary, including
        // its failure lines.
        val summary = if (HomeDeleteRecoveryRules.cardsAtTarget(record)) {
            context.getString(R.string.delete_recovery_verified)
        } else {
            summary(context, record)
        }
        // Positions start at 1 and follow record.members order; a member with no state or a
        // PENDING state shows as pending.
        val members = record.members.mapIndexed { index, member ->
            val label = context.getString(R.string.cloud_batch_recording_position, index + 1)
            val stateText = when (record.memberStates[member]) {
                HomeDeleteMemberState.SUCCEEDED -> context.getString(R.string.delete_recovery_succeeded)
                HomeDeleteMemberState.VERIFIED_TARGET -> context.getString(R.string.delete_recovery_verified)
                HomeDeleteMemberState.UNKNOWN -> context.getString(R.string.delete_recovery_unknown)
                HomeDeleteMemberState.REJECTED -> context.getString(R.string.cloud_batch_item_failed)
                else -> context.getString(R.string.delete_recovery_pending)
            }
            val failure = record.memberFailureCodes[member]?.let {
                "\n" + context.getString(failureResource(it))
            }.orEmpty()
            // Current states are raw strings; any other value shows as unavailable, and a missing
            // entry adds nothing.
            val current = record.currentStates[member]?.let {
                val location = when (it) {
                    "active" -> R.string.cloud_batch_location_recordings
                    "trashed" -> R.string.cloud_batch_location_trash
                    "absent" -> R.string.cloud_batch_location_absent
                    else -> R.string.cloud_batch_location_unavailable
                }
                " · " + context.getString(location)
            }.orEmpty()
            "$label · $stateText$failure$current"
        }
        // Per-task lines appear only when the ids of the given originals exactly equal
        // preparedTaskIds as a set. With the default empty list and some prepared ids, only the
        // pending line is shown.
        val originalLines = when {
            !record.originalsRequired -> emptyList()
            record.preparedTaskIds.isEmpty() -> listOf(
                context.getString(R.string.delete_feedback_original_not_scheduled)
            )
            originals.map { it.id }.toSet() != record.preparedTaskIds -> listOf(
                context.getString(R.string.delete_recovery_originals_pending)
            )
            else -> {
                val manager = BleDeviceManager.getInstance(context)
                // A task counts as the current target only when the control link is ready and the
                // active device matches its type and its MAC, compared ignoring case. A null
                // active device gives false.
                originals.map { task ->
                    val currentTarget = manager.isControlLinkReady() &&
                        manager.activeDeviceRef.value?.let { active ->
                            active.type == task.target.deviceType &&
                                active.normalizedMac.equals(task.target.deviceMac, ignoreCase = true)
                        } == true
                    "${task.target.wireName}: ${context.getString(
                        DeviceDeletionPresentation.label(task, currentTarget)
                    )}"
                }
            }
        }
        // Blank parts are dropped before joining, so no empty lines appear.
        return (listOf(summary) + members + originalLines)
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
}
