package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.SseEventRoute
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.data.AuthoritativeCompletionState
import com.bravavio.aiows.android.home.data.CompletionWatchdogSettlement
import com.bravavio.aiows.android.home.data.StreamUiEvent
import com.bravavio.aiows.android.home.view.sse.InterruptDecision
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    private lateinit var adapter: ConversationAdapter
    private var conversationGeneration = 0L

    private lateinit var viewModel: ChatViewModel

    private fun handleCommittedWatchdogSettlement(settlement: CompletionWatchdogSettlement) {
        Log.w("ChatFragment", "completion watchdog settled stream from history: ${settlement.state}")
        hideWaitMessage()
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        answerDoneArrived = settlement.state == AuthoritativeCompletionState.COMPLETED
        if (settlement.state == AuthoritativeCompletionState.INTERRUPTED) {
            ToastHelper.showMessage(requireContext(), R.string.async_result_timeout)
        }
        // A Versioned or Pending execution identity means the stream can still be recovered, so
        // the bubbles are kept and the turn is wound down through the drained finalize instead of
        // a forced history reload.
        val recoveredIngress = settlement.executionTicket?.identity is SseExecutionIdentity.Versioned
            || settlement.executionTicket?.identity is SseExecutionIdentity.Pending
        if (!recoveredIngress) {
            cancelStreamingState()
            finalizeAllStreamingBubbles()
            // The generation and channel are captured before the async reconcile so that a result
            // arriving after a conversation switch cannot settle the wrong turn.
            val expectedGeneration = conversationGeneration
            val expectedChannelId = currentChannelId
            reconcileLatestMessages(force = true) {
                // Ignore the result if the conversation changed while reconciling.
                if (
                    conversationGeneration == expectedGeneration &&
                    currentChannelId == expectedChannelId
                ) {
                    // When the view is gone only the turn flags are cleared, because settling and
                    // draining touch the adapter and views.
                    if (isAdded && view != null) {
                        settleTurnAndDrain()
                    } else {
                        viewModel.turnInFlight = false
                        viewModel.settleTurnOnTypewriterIdle = false
                    }
                }
            }
            return
        }
        viewModel.cancelStream()
        // A finalize already drained from the stream is committed before the wind-down check, so
        // its text is not lost when the bubbles are marked finished.
        viewModel.consumeDrainedFinalize()?.let { fin ->
            commitFinalizedBubble(fin)
            viewModel.finalizeStripped(fin.turn)
        }
        // While the typewriter still has queued output, settling is deferred to its idle event.
        // Otherwise the bubbles are closed and the turn settles now.
        if (viewModel.queueDoneWindDownIdle(false)) {
            viewModel.settleTurnOnTypewriterIdle = true
        } else {
            finalizeAllStreamingBubbles()
            settleTurnAndDrain()
        }
    }

    fun handleCompletionWatchdogSettlement(settlement: CompletionWatchdogSettlement) {
        // Settlements for a channel other than the subscribed one are dropped.
        if (viewModel.subscribedChannelId != settlement.channelId) return
        viewModel.commitStreamTicket(settlement.executionTicket) {
            handleCommittedWatchdogSettlement(settlement)
        }
    }

    fun reconcileStreamOnResumeIfStuck() {
        // This runs only after a plain stream ended while the fragment was in the background. A
        // recoverable execution is left to its own recovery path.
        if (!viewModel.plainStreamTerminated || keepProtectedExecutionRecovering()) return
        if (!isAdded || view == null) return
        Log.i(
            "ChatFragment",
            "resume reconcile: plain stream terminated while backgrounded, healing stuck streaming state"
        )
        cancelStreamingState()
        hideWaitMessage()
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        finalizeAllStreamingBubbles()
        // Resetting the timestamp makes the following reconcile run without waiting out any
        // throttle keyed on it.
        viewModel.lastReconcileTs = 0L
        reconcileLatestMessages()
        settleTurnAndDrain()
    }

    private var answerDoneArrived = false

    fun finalizeAllStreamingBubbles() {
        messages.forEachIndexed { index, msg ->
            if (msg is Message.TextMessage && msg.isStreaming) {
                msg.isStreaming = false
                adapter.notifyItemChanged(index)
            }
        }
    }

    fun handleStreamUiEvent(event: StreamUiEvent) {
        val ticket = when (event) {
            is StreamUiEvent.Recovery -> event.ticket
            is StreamUiEvent.RawEvent -> event.ticket
            is StreamUiEvent.Closed -> event.ticket
            is StreamUiEvent.Failure -> event.ticket
            is StreamUiEvent.TypewriterChunk -> event.ticket
            is StreamUiEvent.TypewriterIdle -> event.ticket
        }
        // Tickets for another channel are ignored before commit. A null ticket is always treated
        // as belonging to the current request.
        if (ticket != null && ticket.scope.channelId != currentChannelId) return
        viewModel.commitStreamTicket(ticket, true) {
            if (ticket == null || viewModel.isStreamTicketForCurrentRequest(ticket)) {
                handleCommittedStreamUiEvent(event)
            } else {
                // The route is rewritten to HISTORY so downstream handling records the event
                // instead of driving the live bubble.
                handleAcceptedHistoryEvent(event, ticket.copy(route = SseEventRoute.HISTORY))
            }
        }
    }

    // Events from a request other than the current one are only kept as history.
    private fun handleAcceptedHistoryEvent(event: StreamUiEvent, ticket: SseEventTicket) {
        when (event) {
            is StreamUiEvent.RawEvent -> if (event.eventType == "message") {
                handleStreamEvent(ticket.scope.channelId, event.eventType, event.data, ticket)
            }
            is StreamUiEvent.Recovery -> event.proof.message?.let { answer ->
                appendIndependentSseHistory(
                    MessageFinalize(
                        null,
                        answer.content.text.orEmpty(),
                        answer.content.citations.orEmpty(),
                        answer.message_type ?: answer.content.messageType,
                        messageId = answer.message_id,
                        reasonCode = answer.content.reasonCode,
                        reasonParams = answer.content.reasonParams,
                        answerContent = answer.content.answerContent,
                        taskStatus = answer.content.taskStatus,
                        ticket = ticket,
                        webSources = answer.content.webSources.orEmpty()
                    ),
                    null
                )
            }
            else -> Unit
        }
    }

    /**
     * Returns true, and acknowledges the transport termination, only while a turn is in flight
     * under a Versioned or Pending identity. In that case the stream is expected to be recovered
     * rather than torn down.
     */
    private fun keepProtectedExecutionRecovering(): Boolean {
        val ticket = viewModel.currentStreamAnswerTicket
        val identity = ticket?.identity
        if (!viewModel.turnInFlight ||
            (identity !is SseExecutionIdentity.Versioned &&
                identity !is SseExecutionIdentity.Pending)) {
            return false
        }
        viewModel.acknowledgeTransportTerminationForRecovery()
        return true
    }

    private fun handleCommittedStreamUiEvent(event: StreamUiEvent) {
        // Close and failure events are swallowed while a protected execution is recovering, so
        // they do not cancel a turn that is still resumable.
        if ((event is StreamUiEvent.Closed || event is StreamUiEvent.Failure) &&
            keepProtectedExecutionRecovering()) {
            return
        }
        when (event) {
            is StreamUiEvent.Recovery -> handleExecutionRecovery(event)
            is StreamUiEvent.RawEvent -> {
                // The ticket's channel is preferred. Without a ticket the event falls back to the
                // subscribed channel and is dropped if there is none.
                val channelId = event.ticket?.scope?.channelId
                    ?: viewModel.subscribedChannelId
                    ?: return
                handleStreamEvent(channelId, event.eventType, event.data, event.ticket)
            }
            is StreamUiEvent.Closed -> {
                val channelId = viewModel.subscribedChannelId ?: return
                when (event.decision) {
                    InterruptDecision.KEEP_ALIVE_INTERRUPTED ->
                        handleKeepAliveInterrupted(channelId, R.string.async_connection_lost)
                    else -> {
                        cancelStreamingState()
                        settleTurnAndDrain()
                    }
                }
            }
            is StreamUiEvent.Failure -> {
                val channelId = viewModel.subscribedChannelId ?: return
                Log.e("ChatFragment", "subscribeToEvents error: ${event.cause}")
                when (event.decision) {
                    InterruptDecision.KEEP_ALIVE_INTERRUPTED ->
                        handleKeepAliveInterrupted(channelId, R.string.async_connection_lost)
                    else -> {
                        // A non-keep-alive failure clears the task state, shows a failure bubble,
                        // and reloads history before settling, so the list reflects what the
                        // server stored.
                        hideWaitMessage()
                        viewModel.mCurrentTaskState = false
                        hideLoadingAnimationView()
                        cancelStreamingState()
                        showSendFailureBubble()
                        reconcileLatestMessages()
                        settleTurnAndDrain()
                    }
                }
            }
            is StreamUiEvent.TypewriterChunk -> appendTypewriterChunk(event.text, event.turn, event.ticket)
            is StreamUiEvent.TypewriterIdle -> onTypewriterIdle(event.turn, event.type, event.ticket)
        }
    }

    private fun appendTypewriterChunk(chunk: String, turn: Int?, ticket: SseEventTicket? = null) {
        // Empty chunks are skipped to avoid a redundant notify and scroll.
        if (chunk.isEmpty()) return
        val idx = findStreamingBubbleIndex(turn, ticket)
        // A chunk with no matching streaming bubble, for example after it was finalized, is
        // discarded.
        if (idx < 0) return
        val msg = messages[idx] as? Message.TextMessage ?: return
        // A null text is treated as empty, so the first chunk starts the bubble's text.
        msg.text = (msg.text ?: "") + chunk
        adapter.notifyItemChanged(idx)
        maybeScrollToStreamingBubble()
    }

}
