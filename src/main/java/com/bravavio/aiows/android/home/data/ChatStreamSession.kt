/*
 * Runs one server-sent-event subscription for a chat channel and turns its callbacks into
 * StreamUiEvent values on `events`, while also owning the typewriter renderer and text strippers
 * that streamed answer text passes through. Each callback is filtered three ways: by
 * `subscribeEpoch` (stale connections), by `requestScope` (replaced requests) and by
 * `executionGate` tickets (stale or foreign executions). State changes run inside the gate's
 * commit. Transport close or failure first tries `scheduleReconnect`, resuming from
 * `resumeCursor`, and only reports Closed or Failure once the delays are used up or a terminal
 * frame was seen. `registerRequest` or `subscribe` must set the scope before frames arrive, and
 * `prepareTypewriter` must run before `enqueueStreamingDelta` has anywhere to send text.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.SseChannelSubscriber
import com.bravavio.aiows.android.common.network.SseEventRoute
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionGate
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.SseRequestExecutionProof
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.SseStreamHelper
import com.bravavio.aiows.android.common.network.TypewriterRenderer
import com.bravavio.aiows.android.common.utils.CiteStripper
import com.bravavio.aiows.android.common.utils.ToolUseStripper
import com.bravavio.aiows.android.home.view.sse.FinalizeDecision
import com.bravavio.aiows.android.home.view.sse.InterruptDecision
import com.bravavio.aiows.android.home.view.sse.SseSessionStateMachine
import com.bravavio.aiows.android.home.view.sse.SubscribeGuard
import com.bravavio.aiows.android.home.view.sse.TypewriterFinalizeDecider

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.sse.EventSource

/**
 * A UI-independent reducer for SSE transport, render, stripper, finalization, and reconnect state.
 */
class ChatStreamSession(
    private val subscriber: ((String, Long?, (String, String, String?) -> Unit, () -> Unit, (Throwable) -> Unit) -> EventSource?)? = null,
    private val typewriterScope: CoroutineScope? = null,
    private val reconnectScope: CoroutineScope? = typewriterScope,
    private val reconnectDelaysMs: List<Long> = listOf(1_000L, 2_000L, 3_000L),
    private val accountIsCurrent: (SseRequestScope) -> Boolean = { true },
) {
    // Tracks async-expected, done and close decisions; it is reset whenever a new non-legacy
    // execution is adopted, the scope is retired or the session is cancelled.
    private val stateMachine = SseSessionStateMachine()
    // Built with the same account check as this session, so tickets it issues stop being current
    // after an account switch.
    val executionGate = SseExecutionGate(accountIsCurrent)

    // Compared by `shouldSubscribe`, and checked after a reconnect delay so a reconnect never
    // reopens a channel that was switched meanwhile.
    @Volatile var subscribedChannelId: String? = null
        private set
    @Volatile var subscribedAfterSeq: Long? = null
        private set
    @Volatile private var eventSource: EventSource? = null
    // Index into `reconnectDelaysMs`; reset to 0 by `subscribe`, `cancel` and every stream_ready
    // frame.
    @Volatile private var reconnectAttempts = 0
    @Volatile private var reconnectJob: Job? = null
    // Bumped by `subscribe`, `cancel` and each reconnect; callbacks capture the epoch they were
    // opened with and ignore everything once it differs.
    @Volatile private var subscribeEpoch = 0L
    // Once set, `scheduleReconnect` refuses, so a stream that closes after its terminal frame is
    // reported as closed instead of reopened.
    @Volatile private var terminalDone = false
    // Last adopted execution identity; it seeds the first ticket of a reconnected stream and is
    // cleared by `subscribe` so a fresh subscription starts as legacy.
    @Volatile private var observedIdentity: SseExecutionIdentity? = null
    @Volatile private var typewriter: TypewriterRenderer? = null
    // Not volatile; bumped by `prepareTypewriter` and `cancelTypewriter` so chunks from any
    // earlier renderer are ignored.
    private var rendererGeneration = 0L
    @Volatile private var typewriterTurn: Int? = null
    // Only `prepareExecution` reads it, to detect a switch between executions.
    private var renderTicket: SseEventTicket? = null
    // Ticket attached to typewriter chunks and idle events; read when each chunk is emitted, not
    // when the renderer is created.
    private var renderingTicket: SseEventTicket? = null
    private var requestScope: SseRequestScope? = null
    @Volatile var answerTicket: SseEventTicket? = null
        private set
    // Heartbeat-route ticket of the current connection; it gates whether close and failure
    // callbacks are still reported.
    @Volatile var connectionTicket: SseEventTicket? = null
        private set
    // A finalize held back while the typewriter drains its last delta; released by
    // `consumeDrainedFinalize` or `consumePendingFinalize`.
    @Volatile private var pendingFinalize: MessageFinalize? = null
    // Kind of idle event to emit next; only the latest queued type fires, and it is cleared once
    // fired or on `cancelTypewriter`.
    @Volatile private var pendingIdleType: IdleType? = null
    // Set when the transport ends with no reconnect and the decision is not
    // KEEP_ALIVE_INTERRUPTED; a terminal adoption, `subscribe`, `cancel` or the acknowledge call
    // clears it.
    @Volatile var plainStreamTerminated = false
        private set

    // Holds the connection ticket right after a connection opens, then each adopted answer ticket;
    // null after `retireExecutionScope`.
    private val _executionScope = MutableStateFlow<SseEventTicket?>(null)
    val executionScope: StateFlow<SseEventTicket?> = _executionScope

    private val _recoveryProof = MutableStateFlow<StreamUiEvent.Recovery?>(null)
    val recoveryProof: StateFlow<StreamUiEvent.Recovery?> = _recoveryProof

    // compareAndSet means a newer proof published between the read and the clear is kept.
    fun acknowledgeRecovery(ticket: SseEventTicket) {
        val current = _recoveryProof.value
        if (current?.ticket == ticket) _recoveryProof.compareAndSet(current, null)
    }

    // No replay: events emitted while nothing collects are lost, and `tryEmit` drops an event once
    // 64 are buffered for a slow collector.
    private val _events = MutableSharedFlow<StreamUiEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<StreamUiEvent> = _events.asSharedFlow()

    // Advanced from the SSE callbacks and read by reconnects, so updates are atomic.
    private val resumeCursor = AtomicReference<Long?>(null)
    // Reconnects read this to resume after the last sequence seen on the subscribed channel.
    internal var resumeAfterSeq: Long?
        get() = resumeCursor.get()
        private set(value) = resumeCursor.set(value)

    private val finalizeDecider = TypewriterFinalizeDecider()
    private val citeStripper = CiteStripper()
    private val toolUseStripper = ToolUseStripper()

    val awaitingAsync: Boolean get() = stateMachine.awaitingAsync

    // A change to a non-legacy identity resets renderer, strippers and state machine; a legacy
    // identity never resets but still overwrites `observedIdentity`. So identity A, then legacy,
    // then A again resets on the second A.
    private fun adoptExecution(ticket: SseEventTicket, terminal: Boolean = false) {
        val newIdentity = ticket.identity
        if (observedIdentity != newIdentity && newIdentity !is SseExecutionIdentity.Legacy) {
            cancelTypewriter()
            resetCiteStripper()
            stateMachine.reset()
            terminalDone = false
        }
        observedIdentity = newIdentity
        answerTicket = ticket
        // A terminal adoption blocks reconnects and supersedes any earlier transport-termination
        // flag.
        if (terminal) {
            terminalDone = true
            plainStreamTerminated = false
        }
        _executionScope.value = ticket
    }

    // Accepts a recovery proof only for the current original ticket and the same client message
    // id. Without an identity, only a "processing" proof or a terminal "failed" proof with no
    // message passes, through a pending ticket. With an identity, the proof's message must match
    // the request's user and channel before the gate accepts it on the "message" route.
    fun acceptRecovery(original: SseEventTicket, proof: SseRequestExecutionProof.Valid): Boolean {
        if (!executionGate.isCurrent(original) || proof.clientMessageId != original.scope.clientMessageId) return false
        val identity = proof.identity
        if (identity == null) {
            val processingExecution = proof.status == "processing"
            val refusedExecution = proof.status == "failed" && proof.isTerminal && proof.message == null
            if (!processingExecution && !refusedExecution) return false
            val pendingTicket = executionGate.observePending(original, proof.clientMessageId, proof.epoch) ?: return false
            return publishRecovery(pendingTicket, proof)
        }
        val proofedMessage = proof.message
        // A blank or missing user id and a null channel id are not treated as mismatches.
        if (proofedMessage?.user_id?.isNotBlank() == true && proofedMessage.user_id != original.scope.userId) return false
        if (proofedMessage?.channel_id != null && proofedMessage.channel_id != original.scope.channelId) return false
        val subscribedTicket = executionGate.accept(
            original.subscription,
            identity,
            "message",
            original.scope.channelId,
        ) ?: return false
        return publishRecovery(subscribedTicket, proof)
    }

    // Returns true only when the gate ran the commit block and it reached the end; a refused
    // commit or an early return leaves `false`.
    private fun publishRecovery(ticket: SseEventTicket, proof: SseRequestExecutionProof.Valid): Boolean {
        var committed = false
        executionGate.commit(ticket) {
            val currentProof = _recoveryProof.value
            // A non-settling proof of the same epoch must not replace a pending terminal recovery.
            if (currentProof != null && hasPendingTerminalRecovery() &&
                currentProof.proof.epoch == proof.epoch && !proof.canSettleRequest
            ) return@commit
            // A settling proof must be retained as an accepted final; if the gate refuses, nothing
            // is published.
            val requestedTicket = if (proof.canSettleRequest) {
                executionGate.retainAcceptedFinal(ticket)
            } else {
                ticket
            } ?: return@commit
            adoptExecution(requestedTicket, proof.canSettleRequest)
            // An "accepted_async" final tells the state machine a later async completion is
            // expected.
            if (proof.finalStatus == "accepted_async") {
                stateMachine.onAsyncExpected()
            }
            _recoveryProof.value = StreamUiEvent.Recovery(proof, requestedTicket)
            committed = true
        }
        return committed
    }

    fun isCurrentRequest(scope: SseRequestScope): Boolean = requestScope == scope

    // A missing ticket counts as current only while no request is registered.
    fun isTicketCurrent(ticket: SseEventTicket?): Boolean {
        if (ticket == null) return requestScope == null
        return executionGate.isCurrent(ticket)
    }

    // Fails without changing anything when the account is no longer current; otherwise the gate
    // starts a new subscription for this scope.
    fun registerRequest(scope: SseRequestScope): Boolean {
        if (!accountIsCurrent(scope)) return false
        requestScope = scope
        executionGate.begin(scope)
        return true
    }

    /**
     * Retires the current request's rendering and observable execution scope,
     * optionally keeping a pending terminal recovery proof.
     */
    fun retireExecutionScope(preserveAcceptedFinals: Boolean = false) {
        // The gate is retired before local state is cleared, so callbacks racing this call already
        // see their tickets as not current.
        executionGate.retire(preserveAcceptedFinals)
        cancelTypewriter()
        resetCiteStripper()
        stateMachine.reset()
        requestScope = null
        renderTicket = null
        renderingTicket = null
        observedIdentity = null
        answerTicket = null
        connectionTicket = null
        _executionScope.value = null
        // A pending terminal recovery is kept until it is acknowledged.
        if (!(preserveAcceptedFinals && hasPendingTerminalRecovery())) _recoveryProof.value = null
    }

    /**
     * Prepares one exact current execution before its typewriter or citation
     * state is reused for the same execution later.
     *
     * @return true when an execution changed and mutable output state was reset
     */
    fun prepareExecution(ticket: SseEventTicket?): Boolean {
        if (ticket == null) return false
        val previous = renderTicket
        renderTicket = ticket
        // The first ticket seen is never a change, so nothing is reset on first use.
        val changed = previous != null && !sameExecution(previous, ticket)
        if (changed) {
            cancelTypewriter()
            resetCiteStripper()
        }
        return changed
    }

    /**
     * Two legacy identities in the same scope and generation count as one execution.
     */
    fun sameExecution(first: SseEventTicket?, second: SseEventTicket?): Boolean {
        // Two nulls match; exactly one null never does.
        if (first == null || second == null) return first == second
        // Legacy identities in the same scope and generation match even when the identity objects
        // differ.
        if (first.scope != second.scope || first.executionGeneration != second.executionGeneration) return false
        if (first.identity is SseExecutionIdentity.Legacy && second.identity is SseExecutionIdentity.Legacy) return true
        return first.identity == second.identity
    }

    // A scope other than the registered one always forces a new subscription; otherwise
    // SubscribeGuard decides from the current channel, sequence and whether a connection is open.
    fun shouldSubscribe(newChannel: String, newAfterSeq: Long?, scope: SseRequestScope? = null): Boolean =
        scope != null && scope != requestScope ||
            SubscribeGuard.shouldSubscribe(
                subscribedChannelId, subscribedAfterSeq, eventSource != null, newChannel, newAfterSeq,
            )

    fun subscribe(channelId: String, afterSeq: Long?, scope: SseRequestScope? = null) {
        // Bumping the epoch before cancelling the old connection makes its late callbacks and any
        // pending reconnect job do nothing.
        requestScope = scope; observedIdentity = null; subscribeEpoch += 1
        val epoch = subscribeEpoch
        subscribedChannelId = channelId; subscribedAfterSeq = afterSeq; resumeAfterSeq = afterSeq
        reconnectAttempts = 0; terminalDone = false
        reconnectJob?.cancel(); reconnectJob = null
        eventSource?.cancel(); eventSource = null
        plainStreamTerminated = false
        eventSource = openConnection(channelId, afterSeq, epoch)
    }

    fun acknowledgeTransportTerminationForRecovery() { plainStreamTerminated = false }

    // Close and failure reporting is suppressed while this holds: a settling proof whose ticket is
    // still current.
    fun hasPendingTerminalRecovery(): Boolean {
        val recovery = _recoveryProof.value ?: return false
        return recovery.proof.canSettleRequest && isTicketCurrent(recovery.ticket)
    }

    // Each call, including reconnects, begins a new gate subscription. A recovery proof whose
    // ticket is no longer current is dropped here.
    internal fun openConnection(channelId: String, afterSeq: Long?, epoch: Long): EventSource? {
        val scope = requestScope
        val subscription = executionGate.begin(scope)
        val currentRecovery = _recoveryProof.value?.ticket
        if (currentRecovery == null || !executionGate.isCurrent(currentRecovery)) _recoveryProof.value = null
        // Seed the answer ticket with the observed identity, or a legacy one,
        // before the stream opens.
        val initialTicket = scope?.let {
            executionGate.accept(
                subscription,
                observedIdentity ?: SseExecutionIdentity.Legacy(),
                "llm_token",
                null,
            )
        }
        answerTicket = initialTicket
        // Frames from a stale epoch, a replaced request scope or a switched account are ignored
        // entirely.
        val onEvent: (String, String, String?) -> Unit = { eventType, data, _ ->
            if (subscribeEpoch == epoch && scope == requestScope &&
                (scope == null || accountIsCurrent(scope))
            ) {
                val (identity, eventChannelId) = SseStreamHelper.executionMetadata(data)
                // The resume cursor advances only for frames of this channel or frames with no
                // channel id.
                if (eventChannelId == null || eventChannelId == channelId) {
                    resumeCursor.updateAndGet { SseResumeCursor.advance(it, eventType, data) }
                }
                // Without a scope no ticket is made, and frames are emitted with a null ticket.
                val ticket = scope?.let { executionGate.accept(subscription, identity ?: SseExecutionIdentity.Legacy(), eventType, eventChannelId) }
                // Accepted-final frames are retained in the gate so they can still be processed
                // after `retireExecutionScope(true)`.
                val retainedTicket = if (scope != null && ticket != null &&
                    SseStreamHelper.isAcceptedFinalFrame(eventType, data)
                ) {
                    executionGate.retainAcceptedFinal(ticket)
                } else {
                    ticket
                }
                val commit: () -> Unit = {
                    if (retainedTicket?.route == SseEventRoute.CURRENT && isCurrentRequest(retainedTicket.scope)) {
                        adoptExecution(retainedTicket)
                    }
                    // A stream_ready frame means the connection is live again.
                    if (eventType == "stream_ready") reconnectAttempts = 0
                    if ((retainedTicket == null && requestScope == null || retainedTicket?.route == SseEventRoute.CURRENT && isCurrentRequest(retainedTicket.scope)) &&
                        SseResumeCursor.isTerminalDone(eventType, data, stateMachine.awaitingAsync)
                    ) terminalDone = true
                    _events.tryEmit(StreamUiEvent.RawEvent(eventType, data, retainedTicket))
                }
                // With a scope, a frame whose ticket the gate refused is dropped, and the rest are
                // applied only through the gate's commit.
                if (scope == null) commit()
                else if (retainedTicket != null) executionGate.commit(retainedTicket, commit)
            }
        }
        // A legacy heartbeat-route ticket represents the connection itself for close and failure
        // handling.
        val terminateTicket = scope?.let {
            executionGate.accept(subscription, SseExecutionIdentity.Legacy(), "heartbeat", null)
        }
        connectionTicket = terminateTicket
        _executionScope.value = terminateTicket
        // A reconnect takes priority: Closed is emitted only when the epoch and ticket are
        // current, no terminal recovery is pending and no reconnect was scheduled.
        val onTerminate = {
            if (subscribeEpoch == epoch && isTicketCurrent(terminateTicket) &&
                !hasPendingTerminalRecovery() && !scheduleReconnect(channelId, epoch)
            ) {
                val decision = stateMachine.onClosed()
                if (decision != InterruptDecision.KEEP_ALIVE_INTERRUPTED) plainStreamTerminated = true
                _events.tryEmit(StreamUiEvent.Closed(decision, terminateTicket))
            }
        }
        val onTransportFailure = { cause: Throwable ->
            if (subscribeEpoch == epoch && isTicketCurrent(terminateTicket) &&
                !hasPendingTerminalRecovery() && !scheduleReconnect(channelId, epoch)
            ) {
                val decision = stateMachine.onFailure()
                if (decision != InterruptDecision.KEEP_ALIVE_INTERRUPTED) plainStreamTerminated = true
                _events.tryEmit(StreamUiEvent.Failure(cause, decision, terminateTicket))
            }
        }
        // The injected subscriber is tried first; if it is absent or returns null,
        // SseChannelSubscriber opens the stream. A failure without an exception becomes an
        // IOException naming the HTTP code.
        return subscriber?.invoke(channelId, afterSeq, onEvent, onTerminate, onTransportFailure)
            ?: SseChannelSubscriber.subscribe(channelId, afterSeq, scope, onEvent = onEvent, onClosed = onTerminate) { e, response ->
                onTransportFailure(e ?: java.io.IOException("SSE failed with HTTP ${response?.code}"))
            }
    }

    // Returns true when a reconnect is already running or newly scheduled. With delays 1000, 2000,
    // 3000, failures wait 1 s, 2 s and 3 s, and the fourth returns false so the failure is
    // reported. A stream_ready frame in between restarts at 1 s.
    private fun scheduleReconnect(channelId: String, failedEpoch: Long): Boolean {
        val scope = reconnectScope ?: return false
        if (terminalDone) return false
        if (reconnectJob?.isActive == true) return true
        if (reconnectAttempts >= reconnectDelaysMs.size) return false
        val delayMs = reconnectDelaysMs[reconnectAttempts]; reconnectAttempts += 1
        eventSource?.cancel(); eventSource = null
        reconnectJob = scope.launch {
            delay(delayMs)
            // A subscribe, cancel, terminal frame or channel switch during the delay cancels this
            // reconnect.
            if (subscribeEpoch != failedEpoch || terminalDone || subscribedChannelId != channelId) return@launch
            // A fresh epoch makes the failed connection's callbacks inert.
            val newEpoch = subscribeEpoch + 1L
            subscribeEpoch = newEpoch
            val afterSeq = resumeAfterSeq
            subscribedAfterSeq = afterSeq
            reconnectJob = null
            eventSource = openConnection(channelId, afterSeq, newEpoch)
        }
        return true
    }

    // The epoch bump runs first so callbacks already in flight are ignored.
    fun cancel() {
        subscribeEpoch += 1; eventSource?.cancel(); reconnectJob?.cancel(); reconnectJob = null
        eventSource = null; subscribedChannelId = null; subscribedAfterSeq = null; resumeAfterSeq = null
        reconnectAttempts = 0; terminalDone = false; plainStreamTerminated = false
        stateMachine.reset()
    }

    fun onAsyncExpected() { stateMachine.onAsyncExpected() }

    fun onAsyncCompletionArrived() { stateMachine.onAsyncCompletionArrived() }

    fun onDone(doneFinalStatus: String?): Boolean {
        // An "accepted_async" done is recorded as async-expected before the state machine decides
        // on it.
        if (doneFinalStatus == "accepted_async") stateMachine.onAsyncExpected()
        return stateMachine.onDone(doneFinalStatus)
    }

    fun prepareTypewriter(turn: Int?, ticket: SseEventTicket? = null) {
        // Requests for a ticket that is no longer current are ignored.
        if (!isTicketCurrent(ticket)) return
        if (sameExecution(renderingTicket, ticket)) {
            // The same execution arriving on a different subscription, such as after a reconnect,
            // still resets the renderer and strippers.
            if (renderingTicket?.subscription != ticket?.subscription) {
                cancelTypewriter(); resetCiteStripper()
            }
        } else {
            cancelTypewriter(); resetCiteStripper()
        }
        renderingTicket = ticket
        // An existing renderer for the same turn is kept, so repeated calls do not restart it.
        if (typewriter != null && typewriterTurn == turn) return
        typewriter?.flushNow(); typewriter?.stop(); typewriterTurn = turn
        // Without a typewriter scope no renderer exists and `enqueueStreamingDelta` drops its
        // text.
        val scope = typewriterScope ?: return
        // A stopped renderer may still flush; the generation check makes its
        // stale chunks inert.
        val generation = ++rendererGeneration
        typewriter = TypewriterRenderer(scope) { chunk ->
            val chunkTicket = renderingTicket
            if (rendererGeneration == generation && isTicketCurrent(chunkTicket)) {
                _events.tryEmit(StreamUiEvent.TypewriterChunk(chunk, turn, chunkTicket))
            }
        }.also(TypewriterRenderer::start)
    }

    // Tool-use markup is stripped first, then citations; text that becomes empty is not queued.
    fun enqueueStreamingDelta(text: String) {
        val cleaned = citeStripper.strip(toolUseStripper.strip(text))
        if (cleaned.isNotEmpty()) typewriter?.enqueue(cleaned)
    }

    fun handleStreamingFinalize(
        fin: MessageFinalize,
        displayedText: String,
        hasStreamingBubble: Boolean,
    ): FinalizeOutcome {
        // A finalize for a stale ticket changes nothing.
        if (!isTicketCurrent(fin.executionTicket)) return FinalizeOutcome.Discarded
        // A renderer still bound to a stale ticket is dropped before the finalize takes it over.
        if (typewriter != null && !isTicketCurrent(renderingTicket)) {
            cancelTypewriter(); resetCiteStripper()
        }
        renderingTicket = fin.executionTicket
        val renderer = typewriter
        val pending = renderer?.pendingSnapshot().orEmpty()
        // A task record's answer wins over the finalize text.
        val finalText = fin.recordTaskStatus?.answer ?: fin.finalText
        val decision = finalizeDecider.decideFinalize(
            finalText, displayedText, pending, renderer != null, hasStreamingBubble,
        )
        // For a delta relay the leftover delta is typed out. If nothing is pending afterwards, the
        // renderer stops and the caller falls back. Otherwise the finalize waits for the
        // FinalizeStripping idle event.
        if (decision is FinalizeDecision.DeltaRelay && renderer != null) {
            if (decision.delta.isNotEmpty()) {
                val cleaned = citeStripper.strip(toolUseStripper.strip(decision.delta))
                if (cleaned.isNotEmpty()) renderer.enqueue(cleaned)
            }
            if (renderer.pendingSnapshot().isEmpty()) {
                renderer.stop(); typewriter = null; typewriterTurn = null
                finalizeDecider.clearFinalizeRegistered(); return FinalizeOutcome.Fallback
            }
            finalizeDecider.markFinalizeRegistered(typewriterTurn)
            pendingFinalize = fin; queueIdleEvent(IdleType.FinalizeStripping)
            return FinalizeOutcome.DeltaRelay
        }
        // Every other decision flushes and stops the renderer so the caller can render the final
        // text directly.
        renderer?.flushNow(); renderer?.stop(); typewriter = null; typewriterTurn = null
        finalizeDecider.clearFinalizeRegistered()
        return FinalizeOutcome.Fallback
    }

    // Returns true when the caller should wait for an idle event: already registered for this
    // turn, or text still pending after queueing the wind-down idle.
    fun queueDoneWindDownIdle(keepAlive: Boolean): Boolean {
        val renderer = typewriter ?: return false
        if (!isTicketCurrent(renderingTicket)) { cancelTypewriter(); return false }
        if (finalizeDecider.isFinalizeRegisteredFor(typewriterTurn)) return true
        queueIdleEvent(
            if (keepAlive) IdleType.DoneKeepAliveWindDown else IdleType.DoneNonKeepAliveWindDown,
        )
        return renderer.pendingSnapshot().isNotEmpty()
    }

    // Released only once the renderer has no pending text and the ticket is current; otherwise it
    // stays held.
    fun consumeDrainedFinalize(): MessageFinalize? {
        val pending = pendingFinalize ?: return null
        val pendingText = typewriter?.pendingSnapshot().orEmpty()
        if (pendingText.isNotEmpty()) return null
        if (isTicketCurrent(pending.executionTicket)) { pendingFinalize = null; return pending }
        return null
    }

    fun consumePendingFinalize(): MessageFinalize? {
        val pending = pendingFinalize; pendingFinalize = null; return pending
    }

    fun finalizeStripped(idleTurn: Int?) {
        // The renderer is stopped only if it still belongs to the idle event's turn; the
        // registration is cleared regardless.
        if (typewriterTurn == idleTurn) { typewriter?.stop(); typewriter = null; typewriterTurn = null }
        finalizeDecider.clearFinalizeRegistered()
    }

    fun doneStripped(idleTurn: Int?) {
        if (typewriterTurn != idleTurn) return
        typewriter?.stop(); typewriter = null; typewriterTurn = null
    }

    fun cancelTypewriter() {
        // The stop here cannot reject chunks whose flush is already queued, so the generation bump
        // does that.
        rendererGeneration += 1  // invalidate any flush callback reached by an already-posted task
        typewriter?.stop(); typewriter = null; typewriterTurn = null
        finalizeDecider.clearFinalizeRegistered()
        pendingIdleType = null; pendingFinalize = null
    }

    fun resetCiteStripper() { citeStripper.reset(); toolUseStripper.reset() }

    // Each call overwrites the pending type, so only the latest queued type is emitted. The
    // callback fires once; it emits only if the same renderer is still installed. A ticketed event
    // goes through the gate's commit, while an unticketed one fires only while no request is
    // registered.
    private fun queueIdleEvent(type: IdleType) {
        pendingIdleType = type
        val turn = typewriterTurn
        val ticket = renderingTicket
        val renderer = typewriter
        renderer?.setOnIdleOnce {
            val fire = {
                // A replaced renderer can still race its old idle callback.
                if (typewriter === renderer) pendingIdleType?.also { pendingIdleType = null }?.let {
                    _events.tryEmit(StreamUiEvent.TypewriterIdle(turn, it, ticket))
                }
            }
            if (ticket == null) {
                if (isTicketCurrent(null)) fire()
            } else executionGate.commit(ticket, fire)
        }
    }
}
