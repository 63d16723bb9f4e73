/*
 * Holds the final fields of one assistant message turn as they arrive from the network, and
 * decodes the raw reason and status values into typed chat objects on demand. The body's getters
 * call ChatTaskStatus.fromWire, RecordTaskStatus.message and ClarificationProtocol.parse again on
 * each read, so no decoded result is cached.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.JsonElement
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.WebSource
import com.bravavio.aiows.android.home.aichat.ChatTaskStatus
import com.bravavio.aiows.android.home.aichat.ClarificationPrompt
import com.bravavio.aiows.android.home.aichat.ClarificationProtocol
import com.bravavio.aiows.android.home.aichat.RecordTaskStatus

/**
 * Only turn, finalText, citations and messageType must be supplied; every other field has a
 * default.
 */
data class MessageFinalize(
    val turn: Int?,
    val finalText: String,
    val citations: List<Citation>,
    val messageType: String?,
    val deliveryPhase: String? = null,
    val asyncCompletionExpected: Boolean = false,
    val messageId: String? = null,
    val reasonCode: String? = null,
    val reasonParams: JsonElement? = null,
    val answerContent: JsonElement? = null,
    // Raw wire task status; [chatTaskStatus] maps it to a ChatTaskStatus.
    val taskStatus: String? = null,
    val executionTicket: SseEventTicket? = null,
    val webSources: List<com.bravavio.aiows.android.common.network.bean.WebSource> = emptyList(),
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of the generated equals,
     * hashCode, toString and copy.
     */
    val chatTaskStatus: ChatTaskStatus?
        get() = ChatTaskStatus.fromWire(taskStatus)

    /**
     * Record-task status derived from `reason_code`, `reason_params` and
     * the answer content.
     */
    val recordTaskStatus: RecordTaskStatus?
        get() = RecordTaskStatus.message(
            code = reasonCode,
            params = reasonParams,
            answer = answerContent
        )

    /**
     * Passes messageId as the assistant message id but does not pass answerContent, unlike
     * recordTaskStatus.
     */
    val clarificationPrompt: ClarificationPrompt?
        get() = ClarificationProtocol.parse(
            assistantMessageId = messageId,
            reasonCode = reasonCode,
            reasonParams = reasonParams
        )
}
