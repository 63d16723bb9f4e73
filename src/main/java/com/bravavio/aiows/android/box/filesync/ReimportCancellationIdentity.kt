/*
 * Decides whether a reimport cancellation receipt answers a given deletion locator by checking
 * identity fields, then extra rules for accepted receipts, then an instance-or-hash check. It also
 * reports whether a receipt confirms an accepted, already-deleted session.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingReimportCancellation
import com.bravavio.aiows.android.common.network.bean.RecordingReimportDeletionLocator

object ReimportCancellationIdentity {

    fun matches(
        request: RecordingReimportDeletionLocator,
        receipt: RecordingReimportCancellation
    ): Boolean {
        // A missing receipt scope counts as whole_session and a missing source reference counts as
        // card; the request sourceLocator is compared only when set.
        if (
            receipt.reimportRequestId != request.reimportRequestId ||
            receipt.sourceCardId != request.sourceCardId ||
            (receipt.reimportScope ?: "whole_session") != request.reimportScope ||
            (receipt.sourceReference ?: "card") != (request.sourceReference ?: "card") ||
            (request.sourceLocator != null && request.sourceLocator != receipt.sourceLocator)
        ) {
            return false
        }
        // An accepted receipt must name a card other than the source card and a non-blank session,
        // and any instance locator it carries must equal that session.
        if (receipt.accepted) {
            if (receipt.cardId == request.sourceCardId) return false
            if (receipt.sessionId.isNullOrBlank()) return false
            if (receipt.instanceLocator != null && receipt.instanceLocator != receipt.sessionId) return false
        }
        val requestedInstance = request.instanceLocator
        return if (requestedInstance != null) {
            if (receipt.instanceLocator != requestedInstance) return false
            val physicalHash = receipt.physicalHash
            if (physicalHash != null) {
                physicalHash.matches(Regex("[0-9a-fA-F]{64}"))
            } else {
                // Without a hash, the receipt must be accepted, report card deletion, and have a
                // session equal to the requested instance.
                receipt.accepted && receipt.cardDeleted && receipt.sessionId == requestedInstance
            }
        } else {
            // A null receipt hash yields false; a request hash, when set, must match exactly, so a
            // case difference fails.
            receipt.physicalHash?.let { physicalHash ->
                physicalHash.matches(Regex("[0-9a-fA-F]{64}")) &&
                    (request.physicalHash == null || request.physicalHash == physicalHash)
            } == true
        }
    }

    /**
     * Looks only at the receipt, not at any request.
     */
    fun alreadyDeletedAccepted(receipt: RecordingReimportCancellation): Boolean {
        return receipt.accepted && receipt.cardDeleted && !receipt.sessionId.isNullOrBlank()
    }
}
