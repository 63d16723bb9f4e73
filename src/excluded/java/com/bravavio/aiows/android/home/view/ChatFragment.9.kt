package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.SseEventRoute
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.SseStreamHelper
import com.bravavio.aiows.android.common.network.TranscriptCardContentMode
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.data.IdleType
import com.bravavio.aiows.android.home.data.StreamUiEvent
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    private lateinit var adapter: ConversationAdapter

    /** 记录当前轮是否已收到 done（或 async completion）。 */
    private var answerDoneArrived = false

    private lateinit var viewModel: ChatViewModel

    /**
     * typewriter 空闲回调：按空闲类型收尾对应气泡，必要时结算本轮。
     */
    private fun onTypewriterIdle(turn: Int?, type: IdleType, ticket: SseEventTicket?) {
        when (type) {
            IdleType.FinalizeStripping -> {
                // Nothing is committed unless a finalize was left pending. A stripping idle with
                // no pending value is a no-op apart from the settle check below.
                val pending = viewModel.consumePendingFinalize()
                if (pending != null) {
                    commitFinalizedBubble(pending)
                    viewModel.finalizeStripped(turn)
                    maybeForceScrollLatestToBottom()
                }
            }
            IdleType.DoneKeepAliveWindDown,
            IdleType.DoneNonKeepAliveWindDown -> {
                viewModel.doneStripped(turn)
                finalizeStreamingBubbleIfAny(turn, ticket)
                maybeForceScrollLatestToBottom()
            }
        }
        // 需要时在 typewriter 空闲后结算本轮并排空队列
        if (viewModel.settleTurnOnTypewriterIdle) {
            settleTurnAndDrain()
        }
    }

    private fun handleStreamEvent(channelId: String, eventType: String, data: String, ticket: SseEventTicket? = null) {
        // Events from a channel that is no longer subscribed are ignored before any parsing or UI
        // change.
        if (viewModel.subscribedChannelId != channelId) {
            return
        }
        val outcome = SseStreamHelper.processSingleEvent(
            eventType = eventType,
            data = data,
            contentMode = TranscriptCardContentMode.SUMMARY
        )

        // Transport-level events are not applied to the conversation.
        if (ticket?.route == SseEventRoute.TRANSPORT) {
            return
        }
        // History-route events only append a finalized message with its persistent sequence. They
        // never touch the streaming bubble, the wait message or the turn state.
        if (ticket?.route == SseEventRoute.HISTORY) {
            outcome.messageFinalize?.copy(ticket = ticket)?.let { finalize ->
                appendIndependentSseHistory(finalize, outcome.persistentSeq)
            }
            return
        }

        // Runs before any bubble is added or extended, so stale executions are already cleared
        // when this event lands.
        prepareCurrentExecution(ticket)
        viewModel.mCurrentTaskState = false
        if (outcome.shouldHideWaitMessage) {
            hideWaitMessage()
        }
        if (outcome.shouldInvalidateCardLists) {
            EventBusUtils.post(AppEvent.RefreshCardEvent)
        }
        val localNotice = outcome.errorNotice?.let { notice ->
            val text = notice.copyRes?.let { getString(it) } ?: notice.fallbackText
            Message.TextMessage(
                userType = null, message = text,
                isLocalNotice = true, recordTaskStatus = notice.recordTaskStatus
            )
        }
        (outcome.messageToAdd ?: localNotice)?.let { msg ->
            messages.add(0, msg)
            snapshotMessagesFiltered()
            adapter.notifyItemInserted(0)
            mBinding.chatRecyclerView.postIfViewAlive {
                mBinding.chatRecyclerView.scrollToPosition(0)
            }
        }
        outcome.tokenAppend?.let { token ->
            ensureStreamingBubble(token.turn, ticket)
            viewModel.prepareTypewriter(token.turn, ticket)
            viewModel.enqueueStreamingDelta(token.text)
        }
        outcome.messageFinalize?.copy(ticket = ticket)?.let { finalize ->
            if (finalize.messageType == "async_completion") {
                appendAsyncCompletionBubble(finalize)
                viewModel.onSseAsyncCompletionArrived()
                viewModel.cancelAsyncTimeout()
                viewModel.cancelCompletionWatchdog()
                answerDoneArrived = true
                settleTurnAndDrain()
            } else {
                handleStreamingFinalize(finalize)
                if (finalize.asyncCompletionExpected) {
                    viewModel.onSseAsyncExpected()
                }
            }
        }
        when {
            outcome.isDone -> {
                // A true result means the turn still expects async work. The stream stays open,
                // and a timeout is armed only if none is active, so repeated done events never
                // stack timers.
                if (viewModel.onSseDone(outcome.doneFinalStatus)) {
                    Log.d("ChatFragment", "done received but keep SSE alive (awaitingAsync=${viewModel.sseAwaitingAsync}, final_status=${outcome.doneFinalStatus})")
                    if (!viewModel.hasActiveAsyncTimeout) {
                        startAsyncTimeout(channelId)
                    }
                    viewModel.queueDoneWindDownIdle(isKeepAlive = true)
                } else {
                    viewModel.cancelStream()
                    answerDoneArrived = true
                    // If a wind-down idle was queued, settling waits for the typewriter to drain,
                    // which onTypewriterIdle handles. Otherwise bubbles are finalized and the turn
                    // settles now.
                    if (viewModel.queueDoneWindDownIdle(isKeepAlive = false)) {
                        viewModel.settleTurnOnTypewriterIdle = true
                    } else {
                        finalizeAllStreamingBubbles()
                        settleTurnAndDrain()
                    }
                }
            }
        }
    }

    private fun prepareCurrentExecution(ticket: SseEventTicket?) {
        viewModel.prepareStreamExecution(ticket)
        when (ticket?.identity) {
            is SseExecutionIdentity.Versioned,
            is SseExecutionIdentity.Pending -> {
                // Drops streaming bubbles, and unconfirmed current-route bubbles in the same
                // scope, that belong to a different execution than this ticket. A new execution
                // therefore never appends to a stale bubble. Null or other identities leave the
                // list untouched.
                val removed = messages.removeAll { message ->
                    message is Message.TextMessage
                        && (
                            message.isStreaming
                                || (
                                    message.messageId == null
                                        && message.executionTicket?.route == SseEventRoute.CURRENT
                                        && message.executionTicket?.scope == ticket.scope
                                )
                            )
                        && !viewModel.sameStreamExecution(message.executionTicket, ticket)
                }
                if (removed) {
                    snapshotMessagesFiltered()
                    adapter.notifyDataSetChanged()
                }
            }
            else -> Unit
        }
    }

    /** Show or repair the UI from a backend-owned execution recovery point. */
    private fun handleExecutionRecovery(event: StreamUiEvent.Recovery) {
        prepareCurrentExecution(event.ticket)
        val proof = event.proof
        // Without a settleable proof, only the in-flight state is restored. A completed status
        // that has no message is still treated as in progress.
        if (!proof.canSettleRequest) {
            if (
                proof.status == "processing"
                || (proof.status == "completed" && proof.message == null)
            ) {
                answerDoneArrived = false
                viewModel.settleTurnOnTypewriterIdle = false
                viewModel.turnInFlight = true
                viewModel.mCurrentTaskState = true
                showWaitMessage()
            }
            if (proof.finalStatus == "accepted_async" && !viewModel.hasActiveAsyncTimeout) {
                startAsyncTimeout(event.ticket.scope.channelId)
            }
            return
        }
        // A missing or blank message text counts as an async error. This also holds when the
        // message itself is null.
        val hasAsyncError = proof.message?.content?.text.isNullOrBlank()
        if (proof.message != null) {
            handleStreamingFinalize(
                MessageFinalize(
                    turn = messages
                        .filterIsInstance<Message.TextMessage>()
                        .firstOrNull {
                            // Reuses the bubble of the same execution, whether it is still
                            // streaming or an unconfirmed non-notice. Its streaming flag is set
                            // back to true so the finalize step can bind to it. If no bubble
                            // matches, turn is null.
                            viewModel.sameStreamExecution(it.executionTicket, event.ticket)
                                && (it.isStreaming || (it.messageId == null && !it.isLocalNotice))
                        }
                        ?.also { it.isStreaming = true }
                        ?.turn,
                    content = proof.message.content?.text.orEmpty(),
                    citations = proof.message.content?.citations.orEmpty(),
                    messageType = proof.message.message_type ?: proof.message.content?.messageType,
                    messageId = proof.message.message_id,
                    reasonCode = proof.message.content?.reasonCode,
                    reasonParams = proof.message.content?.reasonParams,
                    answerContent = proof.message.content?.answerContent,
                    taskStatus = proof.message.content?.taskStatus,
                    ticket = event.ticket,
                    webSources = proof.message.content?.webSources.orEmpty()
                )
            )
        }
        hideWaitMessage()
        // The generic retry notice is added only for a failed status that carries no usable text.
        // A failed status that has text shows that text instead.
        if (proof.status == "failed" && hasAsyncError) {
            messages.add(
                0,
                Message.TextMessage(
                    message = getString(R.string.sse_error_generic_retry),
                    isLocalNotice = true
                )
            )
            snapshotMessagesFiltered()
            adapter.notifyItemInserted(0)
        }
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        // Done counts as arrived only for a completed status with non-blank content.
        answerDoneArrived = proof.status == "completed" && !hasAsyncError
        viewModel.cancelStream()
        // Same wind-down rule as a non-keep-alive done: settle after the typewriter idles if an
        // idle was queued, otherwise settle immediately.
        if (viewModel.queueDoneWindDownIdle(isKeepAlive = false)) {
            viewModel.settleTurnOnTypewriterIdle = true
        } else {
            finalizeAllStreamingBubbles()
            settleTurnAndDrain()
        }
    }

}
