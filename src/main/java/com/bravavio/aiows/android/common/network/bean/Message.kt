package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.home.aichat.AiMessageFeedback
import com.bravavio.aiows.android.home.aichat.ChatTaskStatus
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.aichat.ClarificationPrompt
import com.bravavio.aiows.android.home.aichat.RecordTaskStatus

/**
 * Being sealed, a when over Message can match every variant without an else branch.
 */
sealed class Message {
    /**
     * Both path and text may be null; equality compares path, text and time, so two sends with
     * identical values compare equal.
     */
    data class SendAudioMessage(val path: String?, val text: String?, val time: Long) : Message()
    /**
     * 接收文本消息。
     *
     * [isStreaming] = true 表示当前为流式输出中，false 表示已完成。
     * [webSources] 为联网搜索来源列表（无则为空）。
     * [citations] 为结构化引用列表（无则为空）。
     */
    data class TextMessage(
        val busResponse: TextMessageBean? = null,
        var text: String?,
        var isStreaming: Boolean = false,
        var executionTicket: SseEventTicket? = null,
        val sseHistorySeq: Long? = null,
        var turn: Int? = null,
        var webSources: List<WebSource> = emptyList(),
        var citations: List<Citation> = emptyList(),
        var messageId: String? = null,
        var feedback: AiMessageFeedback = AiMessageFeedback.NONE,
        val isLocalNotice: Boolean = false,
        var terminationReason: ChatTerminationReason? = null,
        var recordTaskStatus: RecordTaskStatus? = null,
        var taskStatus: ChatTaskStatus? = null,
        var clarificationPrompt: ClarificationPrompt? = null,
        val retryClientMessageId: String? = null,
    ) : Message()

    /** 客户端发送的文本消息，可附带引用列表。 */
    data class SendTextMessage(
        val text: String?,
        var citations: List<Citation> = emptyList(),
        val clientMessageId: String? = null,
    ) : Message()

    /**
     * A null items list is distinct from an empty one, and both are allowed.
     */
    data class TodoCard(
        val busResponse: CardResult? = null,
        val title: String?,
        val details: String?,
        val items: List<TodoItem>? = null
    ) : Message()

    data class NoteCard(
        val busResponse: TextMessageBean? = null,
        val title: String?,
        val content: String?
    ) : Message()

    /**
     * Data objects carry no fields, so one shared instance serves every placeholder row of this
     * kind.
     */
    data object LoadingMore : Message()
    data object WaitState : Message()

    /** 没有更多消息时的提示。 */
    data class NoMoreDataMessage(val text: String?) : Message()
}
