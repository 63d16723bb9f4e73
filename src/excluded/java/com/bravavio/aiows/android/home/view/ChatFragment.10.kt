package com.bravavio.aiows.android.home.view

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.data.FinalizeOutcome
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

/**
 * AI chat screen.
 */
class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    // region properties ---------------------------------------------------

    private lateinit var viewModel: ChatViewModel

    private lateinit var adapter: ConversationAdapter
    // endregion ------------------------------------------------------------

    // region message helpers ----------------------------------------------

    private fun displayTextForFinal(text: String): String =
         ChatMessageMapper.stripToolUseSegments(text)

    /**
     * Inserts a finalized assistant bubble at the top of the list (latest-first)
     * and caches the assistant turn.
     */
    private fun appendAsyncCompletionBubble(fin: MessageFinalize) {
        val bubble = Message.TextMessage(
            null,
            text = displayTextForFinal(fin.finalText),
            isStreaming = false,
            executionTicket = fin.executionTicket,
            turn = fin.turn,
            citations = fin.citations,
            webSources = fin.webSources,
            messageId = fin.messageId,
            terminationReason = ChatTerminationReason.fromWire(fin.reasonCode),
            recordTaskStatus = fin.recordTaskStatus,
            taskStatus = fin.chatTaskStatus,
            clarificationPrompt = fin.clarificationPrompt,
        )
        // Index 0 is the newest position. The snapshot is taken before notifying so the adapter
        // sees the list that already contains the new bubble.
        getMessages().add(0, bubble)
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        // A completed async reply always scrolls to it, whatever the user's current scroll
        // position.
        forceScrollLatestToBottom()
        cacheAssistantTurnOrSkip(fin, "async_completion")
    }

    private fun handleStreamingFinalize(fin: MessageFinalize) {
        // Drop any other TextMessage carrying the same messageId, keeping only the streaming bubble.
        val streamingIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        if (streamingIdx >= 0 && fin.messageId != null) {
            val duplicates = getMessages().withIndex()
                .filter { (i, m) -> i != streamingIdx && m is Message.TextMessage && m.messageId == fin.messageId }
                .map { it.index }
            if (duplicates.isNotEmpty()) {
                // Indices go from highest to lowest so each removal leaves the lower indices still
                // pointing at the same items. Going upward would shift later positions and remove
                // the wrong bubbles.
                for (i in duplicates.sortedDescending()) {
                    getMessages().removeAt(i)
                }
                snapshotMessagesFiltered()
                // Several rows can be removed at scattered positions, so the whole list is
                // refreshed instead of one notifyItemRemoved per row.
                adapter.notifyDataSetChanged()
            }
        }

        // Look the bubble up again, because removing duplicates above it may have moved the
        // streaming bubble's index.
        val streamIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        val streamingMsg = if (streamIdx >= 0) getMessages()[streamIdx] as? Message.TextMessage else null
        val rawBuffer = streamingMsg?.text ?: ""

        when (viewModel.handleStreamingFinalize(
            fin = fin,
            rawBuffer = rawBuffer,
            hasStreamingMsg = streamingMsg != null,
        )) {
            is FinalizeOutcome.Discarded -> { /* Discarded → do nothing */ }
            is FinalizeOutcome.DeltaRelay -> { }
            is FinalizeOutcome.Fallback -> {
                applyMessageFinalize(fin)
                // Only the fallback path scrolls, and only if the user was already following the
                // latest messages.
                maybeForceScrollLatestToBottom()
            }
        }
    }

    /**
     * Commits the finalized text and metadata into the streaming bubble of this turn.
     */
    private fun commitFinalizedBubble(fin: MessageFinalize) {
        // Re-mark the not-yet-persisted bubble of this turn and execution as streaming,
        // so the lookup below finds it.
        val streamingTurnBubble = getMessages()
            .filterIsInstance<Message.TextMessage>()
            .firstOrNull {
                it.messageId == null && !it.isLocalNotice && it.turn == fin.turn &&
                    viewModel.sameStreamExecution(it.executionTicket, fin.executionTicket)
            }
        // isStreaming is set back to true so findStreamingBubbleIndex can match a bubble that an
        // earlier commit had already cleared.
        streamingTurnBubble?.isStreaming = true

        val idx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        // With no streaming bubble to fill, the finalize is applied directly.
        if (idx < 0) {
            // No streaming bubble: apply the finalize directly.
            applyMessageFinalize(fin)
            return
        }

        val msg = getMessages()[idx] as? Message.TextMessage ?: return
        val displayText = displayTextForFinal(fin.finalText)
        // Return early when the bubble is already committed with the same text and statuses, so a
        // repeated finalize causes no redraw, no second cache write and no second termination
        // callback. taskStatus is compared by reference.
        if (!msg.isStreaming && msg.text == displayText &&
            msg.recordTaskStatus == fin.recordTaskStatus &&
            msg.taskStatus === fin.chatTaskStatus) {
            return
        }

        // Writing back clears isStreaming = the streaming → committed state transition.
        msg.text = displayText
        msg.citations     = fin.citations
        msg.webSources    = fin.webSources
        msg.isStreaming   = false
        msg.executionTicket = fin.executionTicket
        msg.messageId = fin.messageId
        msg.terminationReason = ChatTerminationReason.fromWire(fin.reasonCode)
        msg.recordTaskStatus  = fin.recordTaskStatus
        msg.taskStatus        = fin.chatTaskStatus
        msg.clarificationPrompt = fin.clarificationPrompt
        adapter.notifyItemChanged(idx)
        onTerminationReason(msg.terminationReason)
        cacheAssistantTurnOrSkip(fin, "message")
        viewModel.resetCiteStripper()
    }

    private fun appendIndependentSseHistory(
        fin: MessageFinalize,
        persistentSeq: Long?,
    ) {
        // A blank messageId counts as missing, and the check falls back to the sequence number.
        val messageId = fin.messageId?.takeIf { it.isNotBlank() }
        // With neither a messageId nor a sequence number, a duplicate can't be detected, so
        // nothing is inserted.
        if (messageId == null && persistentSeq == null) return
        val duplicate = getMessages().any {
            it is Message.TextMessage && if (messageId != null) {
                it.messageId == messageId
            } else {
                // Without a messageId, a row is a duplicate only when the sequence number and
                // channel both match, so equal sequence numbers in different channels are kept
                // apart.
                it.sseHistorySeq == persistentSeq &&
                    it.executionTicket?.scope?.channelId == fin.executionTicket?.scope?.channelId
            }
        }
        if (duplicate) return

        getMessages().add(
            0,
            Message.TextMessage(
                text = displayTextForFinal(fin.finalText),
                sseHistorySeq = persistentSeq,
                executionTicket = fin.executionTicket,
                citations = fin.citations,
                webSources = fin.webSources,
                messageId = messageId,
                terminationReason = ChatTerminationReason.fromWire(fin.reasonCode),
                recordTaskStatus = fin.recordTaskStatus,
                taskStatus = fin.chatTaskStatus,
                clarificationPrompt = fin.clarificationPrompt,
            ),
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        cacheAssistantTurnOrSkip(fin, "independent_history")
    }

    private fun cacheAssistantTurnOrSkip(fin: MessageFinalize, source: String) {
        val messageId = fin.messageId ?: run {
            Log.w("ChatFragment", "skip cacheOneMessage: $source without message_id (turn=${fin.turn})")
            return
        }
        val finExecution = fin.executionTicket
        // A finalize from a stream that is no longer current is not cached, so a stale execution
        // can't overwrite the cache.
        if (finExecution != null && !viewModel.isStreamTicketCurrent(finExecution)) return
        // The ticket's channel comes first, then ensureChannelId(). If neither gives a channel,
        // caching is skipped.
        val channelId = finExecution?.scope?.channelId ?: ensureChannelId() ?: run {
            Log.w("ChatFragment", "skip cacheOneMessage: $source without channelId (turn=${fin.turn})")
            return
        }

        val cacheMsg = buildLocalChatMessageForCache(
            messageId, "assistant", fin.finalText, fin.citations, fin.webSources,
            fin.reasonCode, fin.reasonParams, fin.answerContent, fin.taskStatus,
        ).let { message ->
            finExecution?.let { ticket ->
                message.copy(
                    userId = ticket.scope.userId,
                    channelId = ticket.scope.channelId,
                    clientMessageId = when (val identity = ticket.identity) {
                        is SseExecutionIdentity.Versioned -> identity.clientMessageId
                        is SseExecutionIdentity.Legacy -> identity.clientMessageId
                        is SseExecutionIdentity.Pending -> identity.clientMessageId
                        // A Malformed identity has no clientMessageId, so the cached copy gets
                        // null there.
                        SseExecutionIdentity.Malformed -> null
                    },
                )
            } ?: message
        }
        // Messages that have a ticket go through the SSE cache path keyed by the ticket. Only
        // those without a ticket use cacheOneMessage with the channel resolved above.
        finExecution?.let { viewModel.cacheSseMessage(cacheMsg, it) }
            ?: viewModel.cacheOneMessage(cacheMsg, channelId)
    }

    /**
     * True when the list is idle and one of the latest two items is visible.
     */
    private fun shouldAutoFollowLatest(): Boolean {
        val recyclerView = mBinding.chatRecyclerView
        // Auto-follow is skipped while the user is dragging or a fling is settling, so a
        // programmatic scroll doesn't fight their gesture.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return false
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return false
        val first = lm.findFirstVisibleItemPosition()
        // The list is latest-first, so first visible position 0 or 1 means the user is at the
        // newest end. -1 (no visible items) returns false.
        return first in 0..<2
    }

    private fun forceScrollLatestToBottom() {
        // The scroll is posted so it runs after the adapter change has been laid out.
        // postIfViewAlive is used because the view may be gone by then.
        postIfViewAlive(mBinding.chatRecyclerView) {
            val lm = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager ?: return@postIfViewAlive
            // The latest message sits at position 0.
            lm.scrollToPositionWithOffset(0, 0)
        }
    }

    private fun maybeForceScrollLatestToBottom() {
        if (!shouldAutoFollowLatest()) return
        forceScrollLatestToBottom()
    }

    private fun ensureStreamingBubble(turn: Int?, execution: SseEventTicket? = null) {
        // At most one streaming bubble exists per turn and execution, so repeated stream events
        // don't add empty bubbles.
        if (findStreamingBubbleIndex(turn, execution) >= 0) return  // already exists → no-op
        // Newly inserted streaming bubble carries this turn and execution ticket.
        val newBubble = Message.TextMessage(
            null,
            text = "",
            isStreaming = true,
            executionTicket = execution,
            turn = turn,
        )
        getMessages().add(0, newBubble)
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        postIfViewAlive(mBinding.chatRecyclerView) {
            maybeScrollToStreamingBubble()
        }
    }
    // endregion ------------------------------------------------------------
}
