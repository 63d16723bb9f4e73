/*
 * Holds one watchdog settlement: epoch, channel id, completion state and an optional ticket.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.SseEventTicket

data class CompletionWatchdogSettlement(
    val epoch: Long,
    val channelId: String,
    val state: AuthoritativeCompletionState,
    val executionTicket: SseEventTicket? = null,
)
