/*
 * Holds one immutable record of transfer state in three groups of fields: task progress counts, a
 * transport step with byte counts, and a cloud step with a retry count. Every field is nullable
 * and defaults to null, so callers fill in only the values they have.
 */
package com.bravavio.aiows.android.common.log

/**
 * As a data class it gets generated equals and copy, so a snapshot can be updated by copying it
 * with a few named fields changed.
 */
data class TransferRuntimeSnapshot(
    val taskId: String? = null,
    val attemptId: Int? = null,
    val transportFileToken: String? = null,
    val transportRoute: String? = null,
    val taskPhase: String? = null,
    val taskCompletedFiles: Long? = null,
    val taskFailedFiles: Long? = null,
    val taskPendingFiles: Long? = null,
    val transportEvent: String? = null,
    val transportResult: String? = null,
    val transportReason: String? = null,
    val declaredBytes: Long? = null,
    val localBytes: Long? = null,
    val preexistingBytes: Long? = null,
    val writtenBytes: Long? = null,
    val unaccountedBytes: Long? = null,
    val cloudEvent: String? = null,
    val cloudStage: String? = null,
    val cloudResult: String? = null,
    val cloudRetry: Long? = null,
    val cloudReason: String? = null,
    val cloudFileToken: String? = null,
)
