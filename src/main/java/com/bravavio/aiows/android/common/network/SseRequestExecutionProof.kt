/*
 * Models a parsed execution proof for an SSE request as either a checked record or a Malformed
 * marker. A completed proof can settle a request only with a message, and a failed one settles
 * without one.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.common.network.bean.ChatMessage

sealed interface SseRequestExecutionProof {
    data class Valid(
        val clientMessageId: String,
        val inferenceId: String?,
        val epoch: Long,
        val status: String,
        val finalStatus: String?,
        val messageId: String?,
        val message: ChatMessage?,
    ) : SseRequestExecutionProof {
        /**
         * Status and final status must agree, so status "completed" with a null finalStatus is not
         * terminal.
         */
        val isTerminal: Boolean get() = (status == "completed" && finalStatus == "completed") || (status == "failed" && finalStatus == "failed")
        val canSettleRequest: Boolean get() = isTerminal && (status == "failed" || message != null)
        val identity: SseExecutionIdentity.Versioned? get() = inferenceId?.let { SseExecutionIdentity.Versioned(it, clientMessageId, epoch) }
    }
    data object Malformed : SseRequestExecutionProof
}
