package com.bravavio.aiows.android.home.view

import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        fun newInstance() = ChatFragment()
    }

    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: ConversationAdapter
    private var anchoredCardId: String? = null
    private var answerStartedAtMs = 0L // start of the current answer, for telemetry duration
    private var activePostScope: SseRequestScope? = null
    private var sendRetryConsentDialog: FigDialog? = null

    /**
     * Sends the next message the user queued while a turn was in flight. No-op when the view is
     * gone, a turn is still in flight, or nothing is queued.
     */
    internal fun drainPendingSends() {
        if (!isAdded || view == null) return
        if (viewModel.turnInFlight) return
        val p = viewModel.dequeuePendingSend() ?: return
        // Close every still-streaming bubble so the drained turn streams into its own new bubble.
        finalizeAllStreamingBubbles()
        viewModel.resetCiteStripper()
        Log.i("ChatFragment", "drain queued message, remaining=${viewModel.pendingSendCount}")
        moveQueuedBubbleToLatest(p.clientMessageId)
        sendMsg(p.text, p.clientMessageId, p.clarificationResponse, webSearch = p.webSearch)
    }

    private fun moveQueuedBubbleToLatest(clientMessageId: String) {
        val oldIndex = getMessages().indexOfFirst {
            it is Message.SendTextMessage && it.clientMessageId == clientMessageId
        }
        // Index 0 is already the latest position, and -1 means the bubble is gone; neither needs a
        // move.
        if (oldIndex <= 0) return
        // The list is newest-first, so moving to index 0 puts the queued bubble below the current
        // answers, e.g. from index 3 to 0 with notifyItemMoved(3, 0).
        val queuedMessage = getMessages().removeAt(oldIndex)
        getMessages().add(0, queuedMessage)
        snapshotMessagesFiltered()
        adapter.notifyItemMoved(oldIndex, 0)
    }

    private fun retirePost(scope: SseRequestScope) {
        // Turn flags are cleared only when the post was interrupted and its stream is still the
        // current one, so an older post cannot end a newer turn.
        if (viewModel.failedSends.interrupted(scope)) {
            if (viewModel.isStreamRequestCurrent(scope)) {
                viewModel.turnInFlight = false
                viewModel.mCurrentTaskState = false
            }
        }
        // Only clears the tracked scope if it is still this post's, leaving a newer post's scope
        // in place.
        if (activePostScope == scope) activePostScope = null
    }

    /**
     * Manual resend for a failed user bubble: removes its failure notice and re-sends the original
     * request in its retry scope. Does nothing while a turn is in flight.
     */
    internal fun retryFailedSend(clientMessageId: String) {
        if (!isAdded || view == null) return
        if (viewModel.turnInFlight) return
        val expectedChannelId = getCurrentChannelId()
        val entry = viewModel.failedSends
            .pending(expectedChannelId, viewModel::retryFailedSendCandidate)
            .firstOrNull {
                // The entry must match the message, the current card and not already be resending,
                // so a double tap cannot start two retries.
                it.request.clientMessageId == clientMessageId &&
                    it.request.cardId == contextCardId() && !it.sending
            } ?: return
        if (!AiConsentGate.isAccepted()) {
            // An already showing consent dialog means a retry is pending on acceptance; opening a
            // second one would queue a duplicate retry.
            sendRetryConsentDialog?.takeIf { it.isShowing }?.let { return }
            sendRetryConsentDialog = AiConsentGate.ensureAccepted(requireActivity()) {
                // After consent the whole retry runs again, re-checking the view, in-flight state
                // and entry.
                retryFailedSend(clientMessageId)
            }
            return
        }
        // The in-flight flag is passed again because the consent path or other work may have
        // changed it since the check above.
        val failed = viewModel.failedSends.beginRetry(
            entry.request.clientMessageId,
            expectedChannelId,
            contextCardId(),
            viewModel.turnInFlight,
            viewModel::retryFailedSendEntry
        ) ?: return
        // The resend notice is removed before sending so a new failure can add a fresh one without
        // being blocked as a duplicate.
        getMessages().removeAll { it is Message.TextMessage && it.retryClientMessageId == clientMessageId }
        snapshotMessagesFiltered()
        adapter.notifyDataSetChanged()
        // A failed send only re-marks the entry when its retry scope is still current; a
        // superseded retry leaves the state to the newer one.
        if (!sendMsg(failed.request.message, failed.request.clientMessageId,
                failed.request.clarificationResponse, failed.request, scope = failed.scope) &&
            viewModel.isRetryScopeCurrent(failed.scope)
        ) {
            viewModel.failedSends.failed(failed.scope, failed.request)
            showSendFailureBubble(failed.request.clientMessageId)
        }
    }

    /**
     * Reports the failed answer and adds a local failure notice at the top of the chat; with
     * [retryClientMessageId] set the notice offers a resend of that message.
     */
    private fun showSendFailureBubble(retryClientMessageId: String? = null) {
        if (!isAdded || view == null) return
        run {
            // Failure reason is "network" only when no connection is seen; otherwise the cause is
            // reported as unknown.
            val reason = if (NetworkManager.isNetworkAvailable(requireContext())) "unknown" else "network"
            TelemetryReporter.track(
                "ai_answer_failed",
                mapOf("failure_reason" to reason, "can_retry" to "true"),
                channelId = getCurrentChannelId(),
                result = "failed"
            )
            // Clearing the start time keeps a later success event from reporting a duration that
            // spans this failure.
            answerStartedAtMs = 0L
        }
        val text = getString(
            if (retryClientMessageId == null) R.string.chat_reply_unconfirmed
            else R.string.chat_send_retry_notice
        )
        // A notice tied to this message already exists, so a second failure for the same message
        // adds no duplicate.
        if (retryClientMessageId?.let { expected ->
                getMessages().any { it is Message.TextMessage && it.retryClientMessageId == expected }
            } == true) return
        // Plain unconfirmed notices are only deduplicated against the topmost item, so an older
        // identical notice further down does not block a new one.
        if (retryClientMessageId == null &&
            getMessages().firstOrNull()?.let { it is Message.TextMessage && it.isLocalNotice && it.text == text } == true
        ) return
        // Drop the wait-state before inserting the notice at the top.
        hideWaitMessage()
        getMessages().add(
            0,
            Message.TextMessage(
                text = text,
                isMine = false,
                isLocalNotice = true,
                retryClientMessageId = retryClientMessageId
            )
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        mBinding.chatRecyclerView.postIfViewAlive { mBinding.chatRecyclerView.scrollToPosition(0) }
        Toast.makeText(requireContext(), R.string.server_unable_to_respond, Toast.LENGTH_SHORT).show()
    }

    /**
     * Fires the `ai_answer_shown` success event. `duration_ms` is included only when a start time
     * was recorded; the start time is cleared afterwards.
     */
    private fun reportAiAnswerShown() {
        val started = answerStartedAtMs
        // Cleared before tracking so a repeated call reports no duration instead of double
        // counting.
        answerStartedAtMs = 0L
        val props = if (started > 0L) {
            mapOf("duration_ms" to (SystemClock.elapsedRealtime() - started).toString())
        } else {
            emptyMap()
        }
        TelemetryReporter.track(
            "ai_answer_shown", props,
            channelId = getCurrentChannelId(), result = "success"
        )
    }


    /** Thumbs up/down on an AI answer bubble. */
    private fun reportAiFeedback(feedback: String) {
        TelemetryReporter.track(
            "ai_feedback_clicked",
            mapOf("feedback" to feedback), channelId = getCurrentChannelId()
        )
    }

    /** Shows the waiting placeholder and scrolls to the latest item. */
    private fun showWaitMessage() {
        adapter.addWaitStateView()
        mBinding.chatRecyclerView.postIfViewAlive { mBinding.chatRecyclerView.scrollToPosition(0) }
    }

    /** Removes the waiting placeholder. */
    private fun hideWaitMessage() {
        adapter.removeWaitStateView()
    }


    /**
     * Starts the SSE stream for [channel_id] after [afterSeq] and arms the completion watchdog,
     * unless the view model reports that no subscription is needed.
     */
    fun subscribeToEvents(channel_id: String, afterSeq: Long?, clientMessageId: String, scope: SseRequestScope? = null) {
        if (!viewModel.shouldSubscribeSse(channel_id, afterSeq, scope)) return
        // Execution is retired only for a fresh subscription; a scoped retry keeps its execution
        // state.
        cancelStreamingState(retireExecution = scope == null)
        viewModel.startStream(channel_id, afterSeq, scope)
        viewModel.startCompletionWatchdog(channel_id, clientMessageId, anchoredCardId)
    }

    private fun observeStreamEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so events are never delivered
            // to a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectStreamEvents(this@ChatFragment)
            }
        }
    }

}
