package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseRequestExecutionProof
import com.bravavio.aiows.android.home.view.sse.InterruptDecision

/** What the chat stream session hands the chat screen; each event carries the ticket it was accepted under. */
sealed class StreamUiEvent {
    /** A recovered execution proof for the current request. */
    data class Recovery(val proof: SseRequestExecutionProof.Valid, val ticket: SseEventTicket) : StreamUiEvent()

    /** A raw SSE frame. */
    data class RawEvent(val eventType: String, val data: String, val ticket: SseEventTicket?) : StreamUiEvent()

    /** The stream closed with no reconnect scheduled. */
    data class Closed(val decision: InterruptDecision, val ticket: SseEventTicket?) : StreamUiEvent()

    /** The stream failed with no reconnect scheduled. */
    data class Failure(val cause: Throwable, val decision: InterruptDecision, val ticket: SseEventTicket?) : StreamUiEvent()

    /** A chunk of typewriter text for a turn. */
    data class TypewriterChunk(val text: String, val turn: Int?, val ticket: SseEventTicket?) : StreamUiEvent()

    /** The typewriter went idle after a finalize or done. */
    data class TypewriterIdle(val turn: Int?, val type: IdleType, val ticket: SseEventTicket?) : StreamUiEvent()
}
