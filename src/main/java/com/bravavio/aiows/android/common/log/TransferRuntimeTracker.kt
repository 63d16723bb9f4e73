/*
 * Folds transfer log events into one snapshot kept under a lock: record merges each event's stage,
 * result, reason and numeric fields into the current snapshot, and snapshot returns the last one
 * stored.
 */
package com.bravavio.aiows.android.common.log

/**
 * Keeps the latest transfer state seen in the process for diagnostics snapshots. Cloud stages
 * (OSS upload, card, offline bind) fill the cloud fields, every other stage the device transport
 * fields; an event of another task or attempt starts a fresh snapshot.
 */
internal class TransferRuntimeTracker {
    private val lock = Any()
    private var current = TransferRuntimeSnapshot()

    fun snapshot(): TransferRuntimeSnapshot = synchronized(lock) { current }

    fun record(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any?>,
        reasonCode: String?
    ) {
        // Only Number values count, so a retry of 2 as Int gives 2L, while a missing key or a
        // string like "42" gives null and the earlier value stays.
        fun number(key: String): Long? = (fields[key] as? Number)?.toLong()
        synchronized(lock) {
            // A fresh snapshot starts only when the event names a task whose task or attempt
            // differs. For example, attempt 2 of task A drops attempt 1's counts. Events with a
            // null taskId merge into the current snapshot.
            val base = if (context.taskId != null &&
                (context.taskId != current.taskId || context.attemptId != current.attemptId)
            ) {
                TransferRuntimeSnapshot(taskId = context.taskId, attemptId = context.attemptId)
            } else {
                current
            }
            current = when (stage) {
                // Cloud events overwrite only the cloud fields, so transport progress survives
                // uploads. A null reasonCode clears the earlier reason, while missing numbers and
                // tokens keep their earlier values.
                TransferStage.OSS, TransferStage.CARD, TransferStage.OFFLINE_BIND -> base.copy(
                    cloudEvent = event.name,
                    cloudStage = stage.wireName,
                    cloudResult = result.name,
                    cloudRetry = number("retry") ?: base.cloudRetry,
                    cloudReason = reasonCode,
                    cloudFileToken = context.fileToken ?: base.cloudFileToken,
                )
                else -> base.copy(
                    transportFileToken = context.fileToken ?: base.transportFileToken,
                    transportRoute = fields["route"]?.toString() ?: base.transportRoute,
                    taskPhase = if (stage == TransferStage.TASK) event.name else base.taskPhase,
                    taskCompletedFiles = number("completed") ?: base.taskCompletedFiles,
                    taskFailedFiles = number("failed") ?: base.taskFailedFiles,
                    taskPendingFiles = number("pending") ?: base.taskPendingFiles,
                    transportEvent = event.name,
                    transportResult = result.name,
                    transportReason = reasonCode,
                    declaredBytes = number("declared") ?: base.declaredBytes,
                    localBytes = number("local") ?: base.localBytes,
                    preexistingBytes = number("preexisting") ?: base.preexistingBytes,
                    writtenBytes = number("written") ?: base.writtenBytes,
                    unaccountedBytes = number("unaccounted") ?: base.unaccountedBytes,
                )
            }
        }
    }
}
