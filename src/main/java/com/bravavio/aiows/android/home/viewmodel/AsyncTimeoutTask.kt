/*
 * Waits until a millisecond deadline on the System.nanoTime clock and then, if no newer timer has
 * taken over, passes the ticket to ChatViewModel.commitStreamTicket.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseEventTicket

import kotlinx.coroutines.delay

private class AsyncTimeoutTask(
    private val deadline: Long,
    private val timerEpoch: Long,
    private val viewModel: ChatViewModel,
    private val ticket: SseEventTicket,
    private val onTimeout: () -> Unit
) {

    suspend fun run() {
        // A deadline already past gives 0 here, so delay returns at once instead of waiting.
        val remaining = (deadline - System.nanoTime() / 1_000_000L).coerceAtLeast(0L)
        delay(remaining)
        // A differing epoch means the view model has moved on since this timer was armed, so the
        // task exits without committing anything.
        if (timerEpoch != viewModel.asyncTimeoutEpoch) return

        // The block clears asyncTimeoutJob before calling onTimeout.
        viewModel.commitStreamTicket(ticket) {
            viewModel.asyncTimeoutJob = null
            onTimeout()
        }
    }
}
