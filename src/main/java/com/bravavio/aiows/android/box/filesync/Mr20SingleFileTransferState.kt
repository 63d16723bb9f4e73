/*
 * Models one file transfer as a closed set of states, each carrying the identity and byte counts
 * known at that point; Completed, Cancelled and Failed carry only an outcome.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface Mr20SingleFileTransferState {
    data object Idle : Mr20SingleFileTransferState
    /**
     * Both defaults let a fresh start be built from the identity alone; authoritativeLength may
     * still be unknown here, unlike in the later states.
     */
    data class AwaitingStart(
        val identity: Mr20TransferIdentity,
        val resumeOffsetBytes: Long = 0L,
        val authoritativeLength: Long? = null,
    ) : Mr20SingleFileTransferState

    data class Receiving(
        val identity: Mr20TransferIdentity,
        val authoritativeLength: Long,
        val receivedBytes: Long,
    ) : Mr20SingleFileTransferState

    data class AwaitingCompletion(
        val identity: Mr20TransferIdentity,
        val authoritativeLength: Long,
        val receivedBytes: Long,
        val offSeen: Boolean,
    ) : Mr20SingleFileTransferState
    /**
     * acceptedLoss defaults to null, so a commit without a playable-loss acceptance needs no extra
     * argument.
     */
    data class Committing(
        val identity: Mr20TransferIdentity,
        val authoritativeLength: Long,
        val acceptedLoss: Mr20PlayableLossAcceptance? = null,
    ) : Mr20SingleFileTransferState
    data class Completed(val event: ImportedRecordingEvent) : Mr20SingleFileTransferState
    data object Cancelled : Mr20SingleFileTransferState
    data class Failed(val reason: String) : Mr20SingleFileTransferState
}
