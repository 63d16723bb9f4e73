/*
 * Handles each emitted stream ticket by refreshing the async timeout ticket. It starts the
 * completion watchdog when the ticket belongs to the current watchdog request.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseEventTicket

import kotlinx.coroutines.flow.FlowCollector

private class StreamTicketCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SseEventTicket?> {

    override suspend fun emit(value: SseEventTicket?) {
        viewModel.refreshAsyncTimeoutTicket()
        val requestScope = viewModel.watchdogRequestScope
        // The refresh above runs for every emission, null included. The watchdog starts only when
        // the ticket's scope equals watchdogRequestScope and the session is subscribed to that
        // scope's channel.
        if (value != null &&
            requestScope == value.scope &&
            viewModel.streamSession.subscribedChannelId == requestScope.channelId
        ) {
            viewModel.startCompletionWatchdog(
                requestScope.channelId,
                requestScope.clientMessageId,
                viewModel.watchdogCardId
            )
        }
    }
}
