/*
 * Runs a ChatFragment's stream and card work when the fragment resumes. A saved recovery event is
 * handled and then acknowledged, a stuck stream is reconciled, and the async timeout is restarted.
 * A turn whose typewriter idle was lost is settled inline, queued sends are drained, and card and
 * image refreshes are launched on the given scope.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log

import com.bravavio.aiows.android.home.data.StreamUiEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun resumeStreamEvents(fragment: ChatFragment, scope: CoroutineScope) = with(fragment) {
    // A recovery can settle the turn only when its proof allows it and its ticket is both current
    // and tied to the current request.
    fun canSettleCurrentRequest(event: StreamUiEvent.Recovery): Boolean =
        event.proof.canSettleRequest &&
            viewModel.isStreamTicketCurrent(event.ticket) &&
            viewModel.isStreamTicketForCurrentRequest(event.ticket)

    val streamRecovery = viewModel.streamRecoveryProof.value
    // This is evaluated before the recovery is handled and acknowledged, so it reflects the state
    // as it was on resume. When true, the inline settle below is skipped.
    val recoverySettlesTurn = streamRecovery != null && canSettleCurrentRequest(streamRecovery)
    streamRecovery?.let { recovery ->
        fragment.handleStreamUiEvent(recovery)
        viewModel.acknowledgeStreamRecovery(recovery.ticket)
    }

    fragment.reconcileStreamOnResumeIfStuck()
    if (viewModel.sseAwaitingAsync && viewModel.isSseActive()) {
        // The timeout is restarted only if a subscribed channel id exists.
        viewModel.subscribedChannelId?.let { startAsyncTimeout(it) }
    }

    if (!recoverySettlesTurn && viewModel.settleTurnOnTypewriterIdle && !viewModel.isSseActive()) {
        // Typewriter idle was lost while backgrounded; settle the turn inline.
        Log.i("ChatFragment", "resume: typewriter idle lost while backgrounded, settling turn inline")
        fragment.finalizeAllStreamingBubbles()
        fragment.settleTurnAndDrain()
    }

    fragment.drainPendingSends()

    fun resumeCardQueries() {
        scope.launch { fragment.cardDataController.startPendingCardQueries() }
    }

    fun refreshLiveCards() {
        scope.launch { fragment.cardDataController.refreshLiveCardStatesAfterResume() }
    }

    fun refreshGeneratingImages() {
        scope.launch { fragment.imageGenController.refreshGeneratingImagesAfterResume() }
    }

    // These three launches run independently on the scope and are not awaited.
    resumeCardQueries()
    refreshLiveCards()
    refreshGeneratingImages()
}
