/*
 * Turns a failed or timed-out transfer log event into a user-visible import issue, or returns null
 * when the event should stay hidden. It first filters on account epoch, result, cancellation or
 * offline reason codes, a checkpoint named like the event, and device type. It then picks a reason
 * by fixed precedence and copies non-negative byte counters and boolean flags from the field map
 * into the evidence.
 */
package com.bravavio.aiows.android.common.log

import com.bravavio.aiows.android.common.privacy.ImportFailureEvidence
import com.bravavio.aiows.android.common.privacy.UserVisibleIssue

object TransferIssueProjection {
    fun project(
        event: TransferEvent,
        context: TransferLogContext,
        result: TransferResult,
        fields: Map<String, Any?>,
        reasonCode: String?,
    ): UserVisibleIssue? {
        // Only failures and timeouts on a context that carries an account epoch are projected.
        if (context.accountEpoch == null || result !in setOf(TransferResult.FAILURE, TransferResult.TIMEOUT)) return null
        if (reasonCode in setOf("cancelled", "user_cancel", "user_cancelled", "network_unavailable")) return null
        // The event must share its enum name with a checkpoint, otherwise no issue is produced.
        val checkpoint = ImportFailureEvidence.Checkpoint.entries.firstOrNull { it.name == event.name } ?: return null
        // Only device types 1 and 3 map to a product; a null or any other type yields null.
        val product = when (context.sourceDeviceType) {
            1 -> UserVisibleIssue.Product.CARD
            3 -> UserVisibleIssue.Product.BOND
            else -> return null
        }
        // The first matching branch wins, so a TIMEOUT result with reason "socket_stalled" still
        // reports SOCKET_STALLED.
        val parserReason = when {
            reasonCode == "socket_stalled" -> UserVisibleIssue.Reason.SOCKET_STALLED
            reasonCode == "socket_short_read" -> UserVisibleIssue.Reason.SHORT_READ
            reasonCode in setOf("network_lost", "ble_disconnected") -> UserVisibleIssue.Reason.NETWORK
            reasonCode == "device_file_open_rejected" -> UserVisibleIssue.Reason.DEVICE_REJECTED
            reasonCode == "sink_append_failed" -> UserVisibleIssue.Reason.WRITE_FAILED
            // For example, failed=2 on BYTE_RECONCILED gives WRITE_FAILED, while a missing or
            // negative count is treated as 0.
            event == TransferEvent.BYTE_RECONCILED && (fields.projectNumber("failed") ?: 0L) > 0L -> UserVisibleIssue.Reason.WRITE_FAILED
            result == TransferResult.TIMEOUT || reasonCode in setOf("socket_timeout", "device_response_timeout") -> UserVisibleIssue.Reason.TIMEOUT
            // A reconciliation failure with no more specific signal is reported as a short read.
            event == TransferEvent.BYTE_RECONCILED -> UserVisibleIssue.Reason.SHORT_READ
            else -> UserVisibleIssue.Reason.UNKNOWN
        }
        return UserVisibleIssue(
            stage = UserVisibleIssue.Stage.IMPORT,
            reason = parserReason,
            product = product,
            transfer = ImportFailureEvidence(
                checkpoint = checkpoint,
                declaredBytes = fields.projectNumber("declared"),
                localBytes = fields.projectNumber("local"),
                socketBytes = fields.projectNumber("socketRx"),
                bleBytes = fields.projectNumber("bleRx"),
                writtenBytes = fields.projectNumber("written"),
                writeFailures = if (event == TransferEvent.BYTE_RECONCILED) fields.projectNumber("failed") else null,
                networkLost = fields["networkLost"] as? Boolean,
                controlLinkLost = fields["controlLinkLost"] as? Boolean,
                markerSeen = fields["markerSeen"] as? Boolean,
                offSeen = fields["offSeen"] as? Boolean,
            ),
        )
    }

    // Non-negative numeric field as Long, otherwise null.
    private fun Map<String, Any?>.projectNumber(name: String): Long? = (this[name] as? Number)?.toLong()?.takeIf { it >= 0L }
}
