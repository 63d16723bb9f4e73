/*
 * Turns device-deletion task states into single-line key=value records and passes each to an emit
 * callback, which by default writes to Logcat and to EmasDiagnostics under the task's account.
 * record builds a phase:reason:sent state for each canonical task id and emits only when that
 * state differs from the last one stored for the id. retain trims that memory to ids that are
 * still live. stateReason derives a reason token that record accepts. Both mutating methods
 * synchronize on the instance, so the seen map is never updated concurrently.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import java.util.UUID

/** Deduplicated device-deletion state lines that carry only canonical ids. */
class DeviceDeletionDiagnostics(
    private val emit: (DeviceDeletionAccount, String) -> Unit = { owner, message ->
        runCatching { Log.d("DeviceDeletion", message) }
        EmasDiagnostics.logForAccount(
            permit = EmasDiagnostics.capture(),
            owner = AccountEpochToken(
                generation = owner.generation,
                ownerFingerprint = owner.ownerFingerprint,
            ),
            level = 'I',
            tag = "DeviceDeletion",
            message = message,
        )
    },
) {
    // Adapts a sink that takes only the line; the owner argument is discarded.
    constructor(emit: (String) -> Unit) : this(emit = { _, line -> emit(line) })

    // Holds the last emitted state for each task id, keyed by the lowercase string that
    // UUID.toString produces.
    private val seen = LinkedHashMap<String, String>()

    @Synchronized
    fun retain(ids: Set<String>) {
        // Ids that fail UUID parsing are dropped, so their entries are removed too; an empty set
        // clears the map.
        val canonical = ids.mapNotNull { raw ->
            runCatching { UUID.fromString(raw).toString() }.getOrNull()
        }.toSet()
        seen.keys.retainAll(canonical)
    }

    /**
     * Logs one state line per task whenever its state changes. A snapshot record
     * is skipped once anything has been logged for the task.
     */
    @Synchronized
    fun record(
        task: DeviceDeletionTask,
        reason: String,
        sent: String = if (task.phase.mayHaveSent || task.attemptId != null) "unknown" else "no",
        snapshot: Boolean = false,
        owner: DeviceDeletionAccount =
            DeviceDeletionAccount(task.ownerFingerprint, task.accountGeneration),
    ) {
        // Reasons or sent values outside the fixed sets are ignored, so only listed tokens reach a
        // line.
        if (reason !in reasons || sent !in setOf("yes", "no", "unknown")) return
        // Canonicalizes the id, so an uppercase UUID and its lowercase form share one seen key; an
        // unparseable id is never logged.
        val taskId = runCatching { UUID.fromString(task.id).toString() }.getOrNull() ?: return
        if (snapshot && taskId in seen) return
        val state = "${task.phase}:$reason:$sent"
        // For example, recording QUEUED:queued:no twice emits once, and a move to
        // SENDING:send_reserved:unknown emits again.
        if (seen[taskId] == state) return
        seen[taskId] = state
        val transport = task.attemptId
            ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
        // Sink failures are swallowed. The state is already stored, so a failed emit is not
        // retried for the same state.
        runCatching {
            emit(
                owner,
                "v=1 event=device_deletion_state task=$taskId phase=${task.phase.name.lowercase()} reason=$reason sent=$sent" +
                    (transport?.let { " transport_task=$it" } ?: ""),
            )
        }
    }
    companion object {
        /**
         * Accepts every DeviceDeletionBlock name in lowercase, plus the phase and outcome tokens
         * below.
         */
        val reasons = DeviceDeletionBlock.entries.map { it.name.lowercase() }.toSet() + setOf(
            "history_unknown",
            "queued",
            "awaiting_trash",
            "cancelled",
            "deleted",
            "device_present",
            "send_reserved",
            "result_unknown",
            "device_changed",
            "catalog_incomplete",
            "read_only",
            "not_sent",
            "storage_failed",
            "device_rejected",
            "acknowledged",
        )

        /**
         * A set block takes precedence over the phase; otherwise each phase maps to a token listed
         * in reasons.
         */
        fun stateReason(task: DeviceDeletionTask): String = task.block?.name?.lowercase()
            ?: when (task.phase) {
                DeviceDeletionPhase.AWAITING_TRASH -> "awaiting_trash"
                DeviceDeletionPhase.QUEUED -> "queued"
                DeviceDeletionPhase.SENDING -> "send_reserved"
                DeviceDeletionPhase.RECONCILING -> "result_unknown"
                DeviceDeletionPhase.DELETED -> "deleted"
                DeviceDeletionPhase.NOT_DELETED -> "device_present"
                DeviceDeletionPhase.CANCELLED -> "cancelled"
            }
    }
}
