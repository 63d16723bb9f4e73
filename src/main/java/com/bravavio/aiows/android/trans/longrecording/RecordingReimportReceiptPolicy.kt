/*
 * Checks a reimport preparation receipt against the session request it answers. Only when every
 * check passes does it copy the receipt's fields into a RecordingSessionResult; any mismatch
 * yields null.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparation
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult

internal object RecordingReimportReceiptPolicy {

    fun accepted(
        request: RecordingSessionRequest,
        receipt: RecordingReimportPreparation,
        expectedHash: String?,
    ): RecordingSessionResult? {
        // The receipt must be prepared, with accepted exactly true and cardDeleted exactly false,
        // so null fails both. It must echo the request id and source card and name a non-blank new
        // card, session and state, and a given expectedHash must equal its manifest hash. Null
        // scope and reference compare as whole_session and card. A request locator must match, and
        // an owned_device source needs one. A physical hash, if present, must be 64 hex digits,
        // and an instance locator must equal the session id.
        if (
            !receipt.prepared ||
            receipt.accepted != true ||
            receipt.cardDeleted != false ||
            receipt.reimportRequestId != request.reimportRequestId ||
            receipt.sourceCardId != request.sourceCardId ||
            receipt.manifestHash.isNullOrBlank() ||
            expectedHash != null && expectedHash != receipt.manifestHash ||
            receipt.cardId.isNullOrBlank() ||
            receipt.cardId == request.sourceCardId ||
            receipt.sessionId.isNullOrBlank() ||
            receipt.state.isNullOrBlank() ||
            (receipt.reimportScope ?: "whole_session") != (request.reimportScope ?: "whole_session") ||
            (receipt.sourceReference ?: "card") != (request.sourceReference ?: "card") ||
            request.sourceLocator != null && request.sourceLocator != receipt.sourceLocator ||
            request.sourceReference == "owned_device" && receipt.sourceLocator.isNullOrBlank() ||
            receipt.physicalHash?.matches(Regex("[0-9a-fA-F]{64}")) == false ||
            receipt.instanceLocator != null && receipt.instanceLocator != receipt.sessionId
        ) {
            return null
        }

        // Fields are copied unchanged, so a null scope or reference stays null rather than taking
        // the defaults used in the comparison above.
        return RecordingSessionResult(
            sessionId = receipt.sessionId,
            cardId = receipt.cardId,
            state = receipt.state,
            manifestHash = receipt.manifestHash,
            reimportRequestId = receipt.reimportRequestId,
            sourceCardId = receipt.sourceCardId,
            physicalHash = receipt.physicalHash,
            instanceLocator = receipt.instanceLocator,
            reimportScope = receipt.reimportScope,
            sourceReference = receipt.sourceReference,
            sourceLocator = receipt.sourceLocator,
        )
    }
}
