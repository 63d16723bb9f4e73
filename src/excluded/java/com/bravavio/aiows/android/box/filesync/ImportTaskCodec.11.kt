package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement

internal class ImportTaskCodec {
    /**
     * Every field is nullable so that a stored task missing any key still deserializes; required
     * values have to be checked after parsing, not assumed present. Fields added later default to
     * null so older records without them still parse.
     */
    private data class TaskWire(
        val schemaVersion: Int?,
        val taskId: String?,
        val attemptId: Int?,
        val deviceType: String?,
        val deviceMac: String?,
        val origin: String?,
        val createdAtMs: Long?,
        val updatedAtMs: Long?,
        val completedAtMs: Long?,
        val files: List<FileWire>?,
        val currentIndex: Int?,
        val phase: String?,
        val preReconcilePhase: String?,
        val interruptionReason: String? = null,
        val automaticRecoveryAttempts: JsonElement? = null,
        val mr20WifiRecovery: Mr20RecoveryWire? = null,
        val importProcessing: String? = null,
        val localDeletionConfirmation: String? = null
    )

    /**
     * A parse either yields a value or a reason for rejecting it, so a bad record can be reported
     * instead of throwing.
     */
    private sealed interface ReviewParse {
        data class Ok(val value: ImportTaskPendingReview) : ReviewParse
        data class Bad(val reason: String) : ReviewParse
    }

    private sealed interface TaskParse {
        data class Ok(val value: ImportTask) : TaskParse
        data class Bad(val reason: String) : TaskParse
    }

}
