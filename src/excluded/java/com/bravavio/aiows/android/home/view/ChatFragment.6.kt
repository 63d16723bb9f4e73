package com.bravavio.aiows.android.home.view

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.ClarificationResponse
import com.bravavio.aiows.android.common.network.MessageRequest
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {
    
    private lateinit var homeViewModel: HomeViewModel
    private var activePostScope: SseRequestScope? = null
    private var anchoredCardId: String? = null
    private var answerDoneArrived = false
    private var answerStartedAtMs = 0L

    fun reconcileLatestMessages(force: Boolean = false, onCompleted: (() -> Unit)? = null) {
        val readScope = historyReadScope()
        val channelId = ensureChannelId()
        // With no channel or while a stream is live there is nothing to reconcile, but the
        // callback still runs so callers waiting on it are released.
        if (channelId.isNullOrEmpty() || viewModel.isSseActive()) {
            onCompleted?.invoke()
            return
        }
        if (viewModel.isLoadingHistory) {
            // An unforced call during a history load is dropped, and its callback is never
            // invoked.
            if (!force) return
            viewLifecycleOwner.lifecycleScope.launch {
                // Wait for the running history load, then reconcile again while the read is still valid
                while (viewModel.isLoadingHistory) delay(50L)
                if (readScope()) {
                    reconcileLatestMessages(true, onCompleted)
                } else {
                    onCompleted?.invoke()
                }
            }
            return
        }
        val now = System.currentTimeMillis()
        // Unforced reconciles are throttled to one every two seconds
        if (!force && now - viewModel.lastReconcileTs < 2000L) return
        viewModel.lastReconcileTs = now
        val layoutManager = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager
        val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        // Only reconcile automatically while the newest messages are on screen
        if (!force && firstVisiblePosition > 1) return
        // The card is captured before launching so the reconcile uses the card anchored at call
        // time.
        val cardId = anchoredCardId
        viewModel.isLoadingHistory = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The read scope is checked again inside the coroutine because the channel or card
                // may have changed before it started.
                if (readScope()) {
                    viewModel.reconcileLatestMessages(channelId, cardId, readScope)
                }
            } finally {
                viewModel.isLoadingHistory = false
                onCompleted?.invoke()
            }
        }
    }

    private fun initViewModelObserve() {
        homeViewModel.tabIndex.observe(viewLifecycleOwner) { (oldIndex, newIndex) ->
            if (oldIndex != 0 && newIndex != 1 && !viewModel.isLoadingHistory) {
                loadChatHistoryOnEnter()
            }
        }
    }
    lateinit var viewModel: ChatViewModel

    fun sendMsg(
        message: String,
        clientMessageId: String = "msg_${UUID.randomUUID()}",
        clarificationResponse: ClarificationResponse? = null,
        retryRequest: MessageRequest? = null,
        webSearch: Boolean = false,
        expectedRetryScope: SseRequestScope? = null,
    ): Boolean {
        // A retry is refused unless its scope is still current and the channel and card it was
        // built for are still the active ones.
        if (retryRequest != null &&
            (
                expectedRetryScope == null ||
                    !viewModel.isRetryScopeCurrent(expectedRetryScope) ||
                    getCurrentChannelId() != retryRequest.channelId ||
                    contextCardId() != retryRequest.cardId
                )
        ) {
            return false
        }
        answerStartedAtMs = SystemClock.elapsedRealtime()
        answerDoneArrived = false
        val channelId = getOrCreateChannelId()
        // A null scope means no stream request could be captured, so nothing is marked in flight
        // and the caller gets false.
        val scope = viewModel.captureStreamRequest(requireContext(), channelId, clientMessageId)
            ?: return false
        viewModel.mCurrentTaskState = true
        viewModel.turnInFlight = true
        showWaitMessage()
        val localUserMessage = buildLocalChatMessageForCache(clientMessageId, "user", message)
        val requestCardId = contextCardId()
        viewModel.cacheRequestTurn(localUserMessage, scope, requestCardId.orEmpty())
        val cardIdToSend = contextCardId()
        val frozenClarificationResponse = clarificationResponse
        // Web search sends no card list, though the card id itself is still sent.
        val currentCard = if (webSearch) null else cardIdToSend
        val request = retryRequest ?: MessageRequest(
            content = message,
            channelId = channelId,
            clientMessageId = clientMessageId,
            cardId = cardIdToSend,
            listId = if (currentCard != null) listOf(currentCard) else null,
            clarificationResponse = frozenClarificationResponse,
            webSearch = webSearch
        )
        // Sends that answer a clarification are not tracked as failed sends and do not set the
        // active post scope.
        val trackFailure = request.clarificationResponse == null
        if (trackFailure) {
            viewModel.failedSends.started(scope, request)
            activePostScope = scope
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val sendResult = try {
                viewModel.sendMessage(request, scope)
            } catch (error: Throwable) {
                // Cancellation retires the post and is rethrown so the coroutine still ends as
                // cancelled.
                if (error is CancellationException) {
                    retirePost(scope)
                    throw error
                }
                if (activePostScope == scope) activePostScope = null
                // A failure for a scope that is no longer current is ignored so it cannot touch
                // the newer request's UI.
                if (!viewModel.isStreamRequestCurrent(scope)) return@launch
                error.printStackTrace()
                viewModel.mCurrentTaskState = false
                hideLoadingAnimationView()
                viewModel.failedSends.failed(scope, request)
                // The failure bubble gets the message id only for plain sends; clarification
                // answers pass null.
                showSendFailureBubble(request.clientMessageId.takeIf { frozenClarificationResponse == null })
                settleClarificationChoiceAfterFailedPost(frozenClarificationResponse, error)
                settleTurnAndDrain()
                return@launch
            }
            if (activePostScope == scope) activePostScope = null
            if (!viewModel.isStreamRequestCurrent(scope)) return@launch

            if (sendResult.success) {
                val responseClientMessageId = sendResult.data.client_message_id
                // A response echoing a different client message id belongs to another send, so
                // this one is treated as failed.
                if (responseClientMessageId != null && responseClientMessageId != clientMessageId) {
                    viewModel.mCurrentTaskState = false
                    hideLoadingAnimationView()
                    viewModel.failedSends.failed(scope, request)
                    showSendFailureBubble(request.clientMessageId.takeIf { frozenClarificationResponse == null })
                    settleTurnAndDrain()
                    return@launch
                }
            }
            Log.i("ChatFragment", "send_msg_response success=${sendResult.success}")
            if (sendResult.success) {
                viewModel.failedSends.accepted(clientMessageId)
                val returnedChannelId = sendResult.data.channel_id
                // The server's channel id wins when present, and is persisted if it differs from
                // the one sent.
                if (!returnedChannelId.isNullOrBlank() && returnedChannelId != channelId) {
                    Log.w("ChatFragment", "channel_id_mismatch")
                    persistChannelId(returnedChannelId)
                }
                val finalChannelId = if (!returnedChannelId.isNullOrBlank()) {
                    returnedChannelId
                } else {
                    channelId
                }
                subscribeToEvents(
                    finalChannelId,
                    sendResult.data.start_seq,
                    clientMessageId,
                    scope.copy(channelId = finalChannelId)
                )
            } else {
                Log.w("ChatFragment", "send_msg_response failed, treat as send failure")
                viewModel.mCurrentTaskState = false
                hideLoadingAnimationView()
                viewModel.failedSends.failed(scope, request)
                showSendFailureBubble(
                    request.clientMessageId.takeIf { frozenClarificationResponse == null }
                )
                settleClarificationChoiceAfterFailedPost(frozenClarificationResponse, null)
                settleTurnAndDrain()
            }
        }
        return true
    }

    fun settleTurnAndDrain() {
        // Whether an answer completed is read and reset first, so the answer is reported at most
        // once per turn.
        val shouldReportAnswer = answerDoneArrived
        answerDoneArrived = false
        viewModel.turnInFlight = false
        viewModel.settleTurnOnTypewriterIdle = false
        if (shouldReportAnswer) {
            reportAiAnswerShown()
        }
        // Queued sends are drained only after the turn flags are cleared, so the next send does
        // not see a turn still in flight.
        drainPendingSends()
    }

}
