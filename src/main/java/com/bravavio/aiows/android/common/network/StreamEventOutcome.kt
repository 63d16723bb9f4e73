package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.common.network.bean.Message

/**
 * Result of aggregating one SSE event. The stream consumer applies mutations based on this result.
 *
 * ## Content / status / cards
 *
 * - Content stream: `tokens` -> [tokenAppend].
 * - Status: `done.status` is carried through [doneFinalStatus].
 * - Card channels (`task_cards` / `voice_report_cards`) are signalled through
 *   [shouldInvalidateCardLists]; payload fields are not user-visible content.
 *
 * Every field defaults to no-op, so one data class models every SSE event type.
 */
data class StreamEventOutcome(
    /** Newly inserted message. */
    val messageToAdd: Message? = null,
    /** One token batch to append to the pending content. */
    val tokenAppend: TokenAppend? = null,
    /** Final message that replaces the assistant-bubble text. */
    val messageFinalize: MessageFinalize? = null,
    /** Whether this event should hide the wait bubble. */
    val shouldHideWaitMessage: Boolean = false,
    /** Whether this represents `done`. */
    val isDone: Boolean = false,
    /** Terminal status from `done.status`. */
    val doneFinalStatus: String? = null,
    /** Tool lifecycle signal. */
    val toolHint: ToolHint? = null,
    /** `tool_name -> channel` mapping carried by a `cards` event. */
    val cardChannelMapping: Pair<String, String>? = null,
    /** `task_cards` / `voice_report_cards` datagram, requiring a card-list invalidation. */
    val shouldInvalidateCardLists: Boolean = false,
    /** SSE error notice. */
    val errorNotice: SseErrorNotice? = null,
    val executionIdentity: SseExecutionIdentity = SseExecutionIdentity.Legacy(),
    val wireChannel: String? = null,
    val persistentSeq: Long? = null,
)
