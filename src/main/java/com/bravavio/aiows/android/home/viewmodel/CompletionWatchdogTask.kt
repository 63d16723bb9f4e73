/*
 * Polls chat history for one client message until a millisecond deadline on the System.nanoTime
 * clock, waiting between polls by ChatAuthoritativeCompletionPolicy.pollDelaysMs. After every
 * suspension it checks that the original subscription ticket is still current and, after each
 * history call, that completionWatchdogEpoch still equals this task's epoch; if either check
 * fails, it returns silently. A valid signed execution proof settles the request through
 * streamSession.acceptRecovery. Unsigned history instead publishes a CompletionWatchdogSettlement.
 * If polling ends with the deadline unmet, the task waits out the remaining time and publishes
 * INTERRUPTED.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.SseRequestExecutionProof
import com.bravavio.aiows.android.home.data.AuthoritativeCompletionState
import com.bravavio.aiows.android.home.data.ChatAuthoritativeCompletionPolicy
import com.bravavio.aiows.android.home.data.CompletionWatchdogSettlement

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class CompletionWatchdogTask(
    private val deadline: Long,
    private val originalSubscription: SseEventTicket?,
    private val viewModel: ChatViewModel,
    private val epoch: Long,
    private val clientMessageId: String,
    private val channelId: String,
    private val cardId: String?
) {

    suspend fun run() {
        for (delayMs in ChatAuthoritativeCompletionPolicy.pollDelaysMs) {
            val remaining = deadline - System.nanoTime() / 1_000_000L
            if (remaining <= 0L) break
            // This keeps up to 2 s of the remaining time for the request. For example, 10000 ms
            // left with a 9000 ms poll delay waits 8000 ms, while 3000 ms left holds back 1500 ms.
            val reserve = minOf(2000L, remaining / 2L)
            delay(minOf(delayMs.toLong(), remaining - reserve))
            if (System.nanoTime() / 1_000_000L >= deadline) break
            if (originalSubscription != null &&
                !viewModel.streamSession.isTicketCurrent(originalSubscription)
            ) {
                return
            }
            val response = try {
                // The timeout is bounded by the time left and is at least 1 ms. A null result,
                // including a timeout, ends polling and goes to the final wait.
                withTimeoutOrNull(
                    (deadline - System.nanoTime() / 1_000_000L).coerceAtLeast(1L)
                ) {
                    viewModel.getHistoryMessageSuspend(
                        30,
                        null,
                        channelId,
                        cardId,
                        clientMessageId,
                        originalSubscription?.scope?.account
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops. Any other failure just
                // moves on to the next poll delay.
                throw error
            } catch (error: Throwable) {
                continue
            } ?: break
            // Both checks are repeated because either can change while the history request is
            // suspended.
            if (viewModel.completionWatchdogEpoch != epoch ||
                originalSubscription != null &&
                !viewModel.streamSession.isTicketCurrent(originalSubscription)
            ) {
                return
            }
            if (!response.success) continue
            when (val proof = response.requestExecution) {
                is SseRequestExecutionProof.Valid -> {
                    // A valid proof settles only when there is an original ticket, the session
                    // accepts it, and the proof can settle the request. Otherwise polling
                    // continues.
                    if (originalSubscription == null ||
                        !viewModel.streamSession.acceptRecovery(originalSubscription, proof) ||
                        !proof.canSettleRequest
                    ) {
                        continue
                    }
                    // The job is cleared only if this task still owns the epoch. No settlement is
                    // published on this path.
                    if (viewModel.completionWatchdogEpoch == epoch) {
                        viewModel.completionWatchdogJob = null
                    }
                    return
                }
                SseRequestExecutionProof.Malformed -> continue
                // With no proof, control falls through to the unsigned-history path below.
                null -> Unit
            }
            val subscription = viewModel.streamSession.answerTicket
            if (subscription?.identity is SseExecutionIdentity.Versioned ||
                subscription?.identity is SseExecutionIdentity.Pending
            ) {
                // Unsigned history may catch up only when there is no higher-version result.
                continue
            }
            // A null state means history gives no completion state for this message yet, so
            // polling goes on.
            val state = ChatAuthoritativeCompletionPolicy.state(
                response.data.orEmpty(),
                clientMessageId
            ) ?: continue
            viewModel.completionWatchdogJob = null
            viewModel._completionWatchdogSettlement.value = CompletionWatchdogSettlement(
                epoch = epoch,
                channelId = channelId,
                state = state,
                executionTicket = subscription
            )
            return
        }
        // Reached when the poll delays run out, the deadline passes, or the request times out.
        val remaining = (deadline - System.nanoTime() / 1_000_000L).coerceAtLeast(0L)
        delay(remaining)
        if (viewModel.completionWatchdogEpoch == epoch) {
            viewModel.completionWatchdogJob = null
            // If a terminal recovery is still pending, the job is cleared but no INTERRUPTED
            // settlement is published.
            if (viewModel.streamSession.hasPendingTerminalRecovery()) return
            viewModel._completionWatchdogSettlement.value = CompletionWatchdogSettlement(
                epoch = epoch,
                channelId = channelId,
                state = AuthoritativeCompletionState.INTERRUPTED,
                executionTicket = viewModel.streamSession.answerTicket
            )
        }
    }
}
