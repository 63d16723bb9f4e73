/*
 * Holds the chat screen's state and wraps a ChatStreamSession, which owns the SSE stream state;
 * most stream methods here only forward to it. Every stream request is captured as an
 * SseRequestScope tied to the current account epoch and base URL, and later events are accepted
 * only while that scope or ticket is still current. Two timers run on viewModelScope, the
 * completion watchdog and the async timeout, and each bumps its own epoch counter so that
 * superseded coroutines do nothing. The rest is the UI message StateFlow, paging and voice flags,
 * a FIFO send queue and cache calls. initCache must run first; until it does, the cache calls do
 * nothing.
 */
package com.bravavio.aiows.android.home.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ClarificationResponse
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.MessageRequest
import com.bravavio.aiows.android.common.network.MutationAuthorization
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.common.network.bean.HistoryMessageResponse
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.network.bean.MessageResponse
import com.bravavio.aiows.android.home.aichat.FailedChatSends
import com.bravavio.aiows.android.home.aichat.PendingVoiceInput
import com.bravavio.aiows.android.home.cache.ChatCacheManager
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.data.ChatAuthoritativeCompletionPolicy
import com.bravavio.aiows.android.home.data.ChatStreamSession
import com.bravavio.aiows.android.home.data.CompletionWatchdogSettlement
import com.bravavio.aiows.android.home.data.FinalizeOutcome
import com.bravavio.aiows.android.home.data.StreamUiEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

class ChatViewModel : ViewModel() {
    // ── SSE stream lifecycle ─────────────────────────────────────────────────
    // ChatStreamSession owns the stream state; this ViewModel delegates to it
    // and keeps the observable StateFlow wiring.
    internal val streamSession = ChatStreamSession(
        typewriterScope = viewModelScope,
        accountIsCurrent = { scope -> isStreamAccountCurrent(scope) }
    )
    val streamRecoveryProof = streamSession.recoveryProof

    /**
     * Each time the session's execution scope emits, a pending async timeout is checked against
     * the new answer ticket, and it is either cancelled or rebound.
     */
    init {
        viewModelScope.launch {
            streamSession.executionScope.collect {
                refreshAsyncTimeoutTicket()
            }
        }
    }
    val streamEvents: SharedFlow<StreamUiEvent> = streamSession.events
    /**
     * Null means no settlement is waiting. cancelCompletionWatchdog clears it, and so does an
     * acknowledgement carrying the same epoch.
     */
    internal val _completionWatchdogSettlement =
        MutableStateFlow<CompletionWatchdogSettlement?>(null)
    internal val completionWatchdogSettlement =
        _completionWatchdogSettlement.asStateFlow()

    /**
     * Set only after the session accepts registration, so it always holds the last scope that
     * registered successfully.
     */
    private var activeStreamRequest: SseRequestScope? = null
    /**
     * Pre-incremented for each scope built, so two captures with identical ids still get distinct
     * instances.
     */
    private var requestInstance = 0L

    /**
     * Returns null when there is no signed-in user, when the epoch gate refuses to capture a
     * token, or when the session rejects registration. The old execution is retired before the new
     * scope registers.
     */
    fun captureStreamRequest(
        context: Context,
        channelId: String,
        clientMessageId: String
    ): SseRequestScope? {
        val userId = HybridAuthManager.getInstance(context).refreshableSession?.userId ?: return null
        // The token captured here is what isStreamAccountCurrent later validates; a sign-out or
        // account switch invalidates it.
        val token = AccountEpochGates.get(context)
            .capture(AccountEpochGates.fingerprintFor(userId)) ?: return null
        val scope = SseRequestScope(
            userId,
            token,
            ApiClient.BASE_URL,
            channelId,
            clientMessageId,
            ++requestInstance
        )
        // A newer message on the same channel supersedes the previous execution.
        val previous = activeStreamRequest
        // Example: previous scope on channel C with message "a" and new scope on C with "b" gives
        // true. A second capture of "a" on C gives false, and so does having no previous scope.
        val supersedesSameChannel = previous != null &&
            previous.sameRuntimeChannel(scope) &&
            previous.clientMessageId != scope.clientMessageId
        streamSession.retireExecutionScope(supersedesSameChannel)
        // On rejection the previous scope stays in activeStreamRequest, but its execution has
        // already been retired above.
        if (!streamSession.registerRequest(scope)) return null
        activeStreamRequest = scope
        return scope
    }

    /**
     * A scope stays current only while both the base URL and the account epoch token are unchanged
     * since capture.
     */
    internal fun isStreamAccountCurrent(scope: SseRequestScope): Boolean =
        scope.environment == ApiClient.BASE_URL &&
            AccountEpochGates.get(HeraApp.getInstance()).isTokenValid(scope.account)

    /**
     * Matches by equality against the last registered scope, so an older request of the same
     * account is no longer current.
     */
    fun isStreamRequestCurrent(scope: SseRequestScope): Boolean =
        activeStreamRequest == scope && isStreamAccountCurrent(scope)

    fun isStreamTicketCurrent(ticket: SseEventTicket?): Boolean =
        streamSession.isTicketCurrent(ticket)

    /**
     * Runs operation only if the ticket is still accepted and returns whether it was accepted. A
     * null ticket runs only when the session treats null as current. Tickets from an older request
     * are rejected unless allowAcceptedHistory is set. Otherwise the execution gate decides, and
     * its result is returned.
     */
    fun commitStreamTicket(
        ticket: SseEventTicket?,
        allowAcceptedHistory: Boolean = false,
        operation: () -> Unit
    ): Boolean {
        if (ticket == null) {
            if (streamSession.isTicketCurrent(null)) {
                operation()
                return true
            }
            return false
        }
        if (!allowAcceptedHistory && !streamSession.isCurrentRequest(ticket.scope)) return false
        return streamSession.executionGate.commit(ticket, operation)
    }

    fun isStreamTicketForCurrentRequest(ticket: SseEventTicket): Boolean =
        streamSession.isCurrentRequest(ticket.scope)

    fun sameStreamExecution(first: SseEventTicket?, second: SseEventTicket?): Boolean =
        streamSession.sameExecution(first, second)

    fun prepareStreamExecution(ticket: SseEventTicket?): Boolean =
        streamSession.prepareExecution(ticket)

    fun retireStreamExecutionScope() {
        streamSession.retireExecutionScope()
    }

    val currentStreamAnswerTicket: SseEventTicket?
        get() = streamSession.answerTicket

    fun acknowledgeStreamRecovery(ticket: SseEventTicket) {
        streamSession.acknowledgeRecovery(ticket)
    }

    fun acknowledgeTransportTerminationForRecovery() {
        streamSession.acknowledgeTransportTerminationForRecovery()
    }

    val subscribedChannelId: String?
        get() = streamSession.subscribedChannelId

    /**
     * True exactly while the session reports a subscribed channel.
     */
    val isSseActive: Boolean
        get() = streamSession.subscribedChannelId != null

    val plainStreamTerminated: Boolean
        get() = streamSession.plainStreamTerminated

    val sseAwaitingAsync: Boolean
        get() = streamSession.awaitingAsync

    fun shouldSubscribeSse(
        channelId: String,
        afterSeq: Long?,
        scope: SseRequestScope? = null
    ): Boolean = streamSession.shouldSubscribe(channelId, afterSeq, scope)

    fun startStream(channelId: String, afterSeq: Long?, scope: SseRequestScope? = null) {
        streamSession.subscribe(channelId, afterSeq, scope)
    }

    /**
     * Stops the stream and both timers. The watchdog cancel also clears the saved scope and
     * deadline, so the next watchdog starts with a fresh deadline.
     */
    fun cancelStream() {
        streamSession.cancel()
        cancelAsyncTimeout()
        cancelCompletionWatchdog()
    }

    internal var completionWatchdogJob: Job? = null
    /**
     * Bumped on every start and cancel; each task receives the value current at its launch.
     */
    internal var completionWatchdogEpoch = 0L

    internal var watchdogCardId: String? = null
    /**
     * Connection scope of the last started watchdog; a restart with an equal scope keeps the old
     * deadline.
     */
    internal var watchdogRequestScope: SseRequestScope? = null
    private var completionWatchdogDeadlineMs: Long? = null

    /**
     * The deadline is the sum of all poll delays from now. If pollDelaysMs were [1000, 2000] and
     * now were 50000, the deadline would be 53000, and a restart on the same connection at 52000
     * would keep 53000.
     */
    fun startCompletionWatchdog(
        channelId: String,
        clientMessageId: String,
        cardId: String?
    ) {
        val ticket = streamSession.connectionTicket
        // Monotonic milliseconds, so changes to the wall clock do not move deadlines.
        val nowMs = System.nanoTime() / 1_000_000
        // The same connection keeps its original deadline across restarts.
        val deadlineMs = if (watchdogRequestScope == ticket?.scope) {
            completionWatchdogDeadlineMs
                ?: (nowMs + ChatAuthoritativeCompletionPolicy.pollDelaysMs.sum())
        } else {
            nowMs + ChatAuthoritativeCompletionPolicy.pollDelaysMs.sum()
        }
        // clearScope = false keeps the stored scope and deadline untouched. The old job is still
        // cancelled, its settlement is cleared and the epoch is bumped before the new state is
        // written.
        cancelCompletionWatchdog(clearScope = false)
        completionWatchdogDeadlineMs = deadlineMs
        watchdogRequestScope = ticket?.scope
        watchdogCardId = cardId
        completionWatchdogEpoch += 1L
        val localEpoch = completionWatchdogEpoch
        completionWatchdogJob = viewModelScope.launch {
            // Polls history until the deadline and publishes the settlement with this epoch.
            CompletionWatchdogTask(deadlineMs, ticket, this@ChatViewModel, localEpoch, clientMessageId, channelId, cardId).run()
        }
    }

    /**
     * Bumping the epoch here means a settlement published by an already-running task carries a
     * stale epoch.
     */
    fun cancelCompletionWatchdog(clearScope: Boolean = true) {
        if (clearScope) {
            watchdogRequestScope = null
            completionWatchdogDeadlineMs = null
        }
        completionWatchdogEpoch += 1L
        completionWatchdogJob?.cancel()
        completionWatchdogJob = null
        _completionWatchdogSettlement.value = null
    }

    /**
     * Clears only when the epochs match, so acknowledging an old settlement cannot wipe a newer
     * one.
     */
    fun acknowledgeCompletionWatchdog(epoch: Long) {
        if (_completionWatchdogSettlement.value?.epoch == epoch) {
            _completionWatchdogSettlement.value = null
        }
    }

    internal var asyncTimeoutJob: Job? = null
    internal var asyncTimeoutEpoch = 0L

    /**
     * The ticket, deadline and callback are kept so refreshAsyncTimeoutTicket can restart the same
     * timeout against a new subscription.
     */
    private var asyncTimeoutTicket: SseEventTicket? = null
    private var asyncTimeoutDeadline: Long? = null
    private var asyncTimeoutCallback: (() -> Unit)? = null

    /**
     * A retry within the same execution keeps the first deadline. Example: start at 10000 with
     * timeoutMs 5000 gives 15000; a same-execution restart at 12000 with timeoutMs 0 still targets
     * 15000 and waits 3000. A different execution gets now + timeoutMs.
     */
    fun startAsyncTimeout(
        timeoutMs: Long,
        onTimeout: () -> Unit
    ) {
        val ticket = streamSession.answerTicket
        val now = System.nanoTime() / 1_000_000
        val sameEvidenceRetry = streamSession.sameExecution(
            asyncTimeoutTicket,
            ticket
        )
        val retryDeadline = asyncTimeoutDeadline
        val attemptDeadline = if (
            sameEvidenceRetry &&
                retryDeadline != null
        ) {
            retryDeadline
        } else {
            now + timeoutMs
        }
        // The old job is cancelled and the epoch bumped before the new state is stored, so the old
        // coroutine cannot fire.
        asyncTimeoutJob?.cancel()
        asyncTimeoutEpoch += 1L
        val localEpoch = asyncTimeoutEpoch
        asyncTimeoutTicket = ticket
        asyncTimeoutDeadline = attemptDeadline
        asyncTimeoutCallback = onTimeout
        asyncTimeoutJob = viewModelScope.launch {
            // If the deadline has already passed, the timeout fires without waiting.
            val delayMs = attemptDeadline - System.nanoTime() / 1_000_000
            if (delayMs > 0) delay(delayMs)
            // Covers the path that skipped delay, where no suspension point would notice
            // cancellation.
            currentCoroutineContext().ensureActive()
            // If the execution has changed, the coroutine exits without firing and leaves the
            // stored state in place.
            if (!streamSession.sameExecution(ticket, streamSession.answerTicket)) return@launch
            if (asyncTimeoutEpoch != localEpoch) return@launch
            // State is cleared before onTimeout runs, so the callback can start a new timeout
            // without having it erased afterwards.
            asyncTimeoutJob = null
            asyncTimeoutTicket = null
            asyncTimeoutDeadline = null
            asyncTimeoutCallback = null
            onTimeout()
        }
    }

    /**
     * Does nothing when no timeout is pending or there is no answer ticket. A different execution
     * cancels the timeout. A new subscription in the same execution restarts it with timeoutMs 0,
     * which keeps the stored deadline and binds it to the current ticket.
     */
    internal fun refreshAsyncTimeoutTicket() {
        val previous = asyncTimeoutTicket ?: return
        val current = streamSession.answerTicket ?: return
        if (!streamSession.sameExecution(previous, current)) {
            cancelAsyncTimeout()
            return
        }
        // Same subscription means the running job already watches the right ticket.
        if (previous.subscription == current.subscription) return
        val onTimeout = asyncTimeoutCallback ?: return
        startAsyncTimeout(
            timeoutMs = 0L,
            onTimeout = onTimeout
        )
    }

    /**
     * The epoch bump makes a job that is past its delay but not yet at its epoch check exit
     * quietly.
     */
    fun cancelAsyncTimeout() {
        asyncTimeoutEpoch += 1L
        asyncTimeoutJob?.cancel()
        asyncTimeoutJob = null
        asyncTimeoutDeadline = null
        asyncTimeoutTicket = null
        asyncTimeoutCallback = null
    }

    /**
     * True while an async timeout job is running.
     */
    val hasActiveAsyncTimeout: Boolean
        get() = asyncTimeoutJob?.isActive == true

    fun onSseAsyncExpected() {
        streamSession.onAsyncExpected()
    }

    fun onSseAsyncCompletionArrived() {
        streamSession.onAsyncCompletionArrived()
    }

    /**
     * Returns the session's verdict on the done event unchanged.
     */
    fun onSseDone(finalStatus: String?): Boolean =
        streamSession.onDone(finalStatus)

    fun prepareTypewriter(turn: Int?, ticket: SseEventTicket? = null) {
        streamSession.prepareTypewriter(turn, ticket)
    }

    fun enqueueStreamingDelta(text: String) {
        streamSession.enqueueStreamingDelta(text)
    }

    /**
     * Delegates to the session, which returns how the finalize should be applied given the raw
     * buffer and whether a streaming message exists.
     */
    fun handleStreamingFinalize(
        fin: MessageFinalize,
        rawBuffer: String,
        hasStreamingMsg: Boolean
    ): FinalizeOutcome {
        return streamSession.handleStreamingFinalize(fin, rawBuffer, hasStreamingMsg)
    }

    fun queueDoneWindDownIdle(isKeepAlive: Boolean): Boolean {
        return streamSession.queueDoneWindDownIdle(isKeepAlive)
    }

    fun consumePendingFinalize(): MessageFinalize? {
        return streamSession.consumePendingFinalize()
    }

    fun consumeDrainedFinalize(): MessageFinalize? =
        streamSession.consumeDrainedFinalize()

    fun finalizeStripped(idleTurn: Int?) {
        streamSession.finalizeStripped(idleTurn)
    }

    fun doneStripped(idleTurn: Int?) {
        streamSession.doneStripped(idleTurn)
    }

    fun cancelStreamingTypewriter() {
        streamSession.cancelTypewriter()
    }

    fun resetCiteStripper() {
        streamSession.resetCiteStripper()
    }

    // ── Message list (observed by the UI) ─────────────────────────────────
    private val _messages =
        MutableStateFlow<List<Message>>(emptyList())
    /**
     * The UI observes this; it changes only through snapshotMessages, which replaces the whole
     * list.
     */
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    // ── Cursor / paging state ──────────────────────────────────────────────
    internal var currentCursor: String? = null
    /**
     * Paging flags are plain fields with no synchronization; callers read and write them through
     * the accessors below.
     */
    internal var isNoMoreData  = false
    internal var isLoadingHistory = false
    internal var isLoadingMore = false
    internal var hasUserTriggeredPaging = false
    internal var lastReconcileTs = 0L

    // ── UI input / voice state ─────────────────────────────────────────────
    internal var mCurrentInputModel = 1
    internal var lastRecorderTime   = 0L
    internal var mCurrentTaskState  = false
    private var isInterruptAudioRecord = false
    /**
     * Held on the ViewModel so a pending voice input survives configuration changes together with
     * the rest of this state.
     */
    val pendingVoiceInput = PendingVoiceInput()
    // ── Manual retry queue ─────────────────────────────────────────────────
    internal val failedSends = FailedChatSends()

    fun getFailedSends(): FailedChatSends = failedSends

    /**
     * Checks only the account and the environment, not activeStreamRequest, so a failed send from
     * an older request can still be retried while the same account is signed in.
     */
    fun isRetryScopeCurrent(scope: SseRequestScope): Boolean =
        isStreamAccountCurrent(scope)

    // ── Page lifecycle ────────────────────────────────────────────────────
    var status = 1

    // ── Send queue: inputs queued while a turn is in flight are dispatched in order.
    var turnInFlight = false
    /**
     * When set, the in-flight turn is settled once the typewriter goes idle rather than right
     * away.
     */
    var settleTurnOnTypewriterIdle = false

    /**
     * FIFO: inputs are added at the back and taken from the front, so queued sends go out in the
     * order they were entered.
     */
    private val pendingSends = ArrayDeque<PendingSend>()

    // ── Cache ─────────────────────────────────────────────────────────────
    private var cacheManager: ChatCacheManager? = null

    // ── Local conversations ───────────────────────────────────────────────
    private var conversationRepo: ChatConversationRepository? = null

    // ── Current channel state ──────────────────────────────────────────────
    var activeChannelId: String? = null
    var channelResolved = false

    /**
     * Idempotent; repeated calls keep the first instances.
     */
    fun initCache(context: Context) {
        if (cacheManager == null) cacheManager = ChatCacheManager.getInstance(context)
        if (conversationRepo == null) conversationRepo = ChatConversationRepository.getInstance(context)
    }

    val conversations: ChatConversationRepository? get() = conversationRepo

    /**
     * Stamps the message with the scope's user, channel and client message id before caching, so
     * the cached turn matches the request that was sent.
     */
    fun cacheRequestTurn(
        message: ChatMessage,
        scope: SseRequestScope,
        cardId: String
    ) {
        val scoped = message.copy(
            user_id = scope.userId,
            channel_id = scope.channelId,
            client_message_id = scope.clientMessageId
        )
        val requestTitle = HeraApp.getInstance()
            .getString(R.string.chat_conversation_default_title)
        // Captured before launching, so the timestamp is the moment of the call rather than when
        // the coroutine starts.
        val intentTimestamp = ChatCacheManager.captureIntentTimestamp()
        viewModelScope.launch {
            // If initCache was never called, the turn is dropped without error.
            val cache = cacheManager ?: return@launch
            cache.cacheRequestTurn(
                scoped,
                scope,
                cardId,
                requestTitle,
                streamSession.executionGate,
                intentTimestamp
            ) { isStreamAccountCurrent(it) }
        }
    }

    /**
     * Web search requires accepted AI consent; without it AiConsentRequiredException is thrown
     * before any network call. The consent check is passed as a function rather than a snapshot
     * value. Both paths authorize the request with the scope's account token.
     */
    suspend fun sendMessage(
        request: MessageRequest,
        scope: SseRequestScope
    ): MessageResponse = if (request.webSearch) {
        if (!AiConsentGate.isAccepted()) throw AiConsentRequiredException()
        ApiClient.getApiService()
            .sendWebSearch(request, MutationAuthorization(AiConsentGate::isAccepted), scope.account)
            .await()
    } else {
        ApiClient.getApiService().sendMessage(request, scope.account).await()
    }

    // ── History message fetching ──────────────────────────────────────────
    suspend fun getHistoryMessageSuspend(
        limit: Int = 20,
        cursor: String? = null,
        channelId: String,
        cardId: String? = null,
        clientMessageId: String? = null,
        accountEpoch: AccountEpochToken? = null
    ): HistoryMessageResponse =
        ApiClient.getApiService().getHistoryMessage(limit, cursor, channelId, cardId, clientMessageId, accountEpoch).await()

    // ── Cache access (delegates to ChatCacheManager) ───────────────────────
    fun getCachedMessages(
        channelId: String,
        limit: Int = 20,
        callback: (List<ChatMessage>) -> Unit
    ) {
        // Yields an empty list when the cache was never initialized; the callback runs in
        // viewModelScope.
        viewModelScope.launch {
            val cached = cacheManager?.loadCachedMessages(channelId, limit) ?: emptyList()
            callback(cached)
        }
    }

    fun saveToCache(messages: List<ChatMessage>, channelId: String) {
        viewModelScope.launch {
            cacheManager?.cacheMessages(messages, channelId)
        }
    }

    fun cacheOneMessage(
        message: ChatMessage,
        channelId: String
    ) {
        viewModelScope.launch {
            cacheManager?.cacheMessage(message, channelId)
        }
    }

    /**
     * Writes go through the execution gate and an account check, so events from a retired
     * execution or another account can be kept out of the cache.
     */
    fun cacheSseMessage(
        message: ChatMessage,
        ticket: SseEventTicket
    ) {
        viewModelScope.launch {
            cacheManager?.cacheSseMessage(
                message,
                ticket,
                streamSession.executionGate
            ) { isStreamAccountCurrent(it) }
        }
    }

    /**
     * Replaces the channel's cached messages with this list instead of merging into them.
     */
    fun clearAndSaveToCache(messages: List<ChatMessage>, channelId: String) {
        viewModelScope.launch {
            cacheManager?.replaceMessages(messages, channelId)
        }
    }

    fun hasCache(channelId: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Reports false when the cache was never initialized, which is the same answer as an
            // empty cache.
            val exists = cacheManager?.hasCache(channelId) ?: false
            callback(exists)
        }
    }

    fun clearCache(channelId: String) {
        viewModelScope.launch {
            cacheManager?.clearCache(channelId)
        }
    }

    // ── Accessors (external Activity code only touches the ViewModel through these) ─
    fun getMCurrentInputModel() =
        mCurrentInputModel

    fun setMCurrentInputModel(v: Int) {
        mCurrentInputModel = v
    }

    fun getLastRecorderTime() =
        lastRecorderTime

    fun setLastRecorderTime(v: Long) {
        lastRecorderTime = v
    }

    fun getMCurrentTaskState() =
        mCurrentTaskState

    fun setMCurrentTaskState(v: Boolean) {
        mCurrentTaskState = v
    }

    fun isInterruptAudioRecord() =
        isInterruptAudioRecord

    fun setInterruptAudioRecord(v: Boolean) {
        isInterruptAudioRecord = v
    }

    // ── State flags for message paging ────────────────────────────────────
    fun getCurrentCursor() = currentCursor
    fun setCurrentCursor(v: String?) {
        currentCursor = v
    }
    fun isNoMoreData() = isNoMoreData
    fun setNoMoreData(v: Boolean) {
        isNoMoreData = v
    }
    fun isLoadingHistory() = isLoadingHistory
    fun setLoadingHistory(v: Boolean) {
        isLoadingHistory = v
    }
    fun isLoadingMore() = isLoadingMore
    fun setLoadingMore(v: Boolean) {
        isLoadingMore = v
    }
    fun getHasUserTriggeredPaging(): Boolean = hasUserTriggeredPaging

    fun setHasUserTriggeredPaging(value: Boolean) {
        hasUserTriggeredPaging = value
    }
    fun getLastReconcileTs() = lastReconcileTs
    fun setLastReconcileTs(v: Long) {
        lastReconcileTs = v
    }

    // ── Publishes a message list snapshot to the UI ───────────────────────
    fun snapshotMessages(snapshot: List<Message>) { _messages.value = snapshot }

    // ── Queue API ────────────────────────────────────────────────────────
    fun getPendingSendCount(): Int = pendingSends.size

    /**
     * Appended at the back, so it is dispatched after everything already queued.
     */
    fun enqueuePendingSend(item: PendingSend) {
        pendingSends.addLast(item)
    }

    /**
     * Returns null when the queue is empty.
     */
    fun dequeuePendingSend(): PendingSend? =
        pendingSends.removeFirstOrNull()

    /**
     * Also empties the failed-send retry queue and resets both turn flags, so the next input is
     * dispatched right away instead of being queued.
     */
    fun clearPendingSends() {
        failedSends.clear()
        pendingSends.clear()
        turnInFlight = false
        settleTurnOnTypewriterIdle = false
    }

    // Queued input with its own clientMessageId.
    data class PendingSend(
        val text: String,
        val clientMessageId: String,
        val clarificationResponse: ClarificationResponse? = null,
        val webSearch: Boolean = false
    )
}
