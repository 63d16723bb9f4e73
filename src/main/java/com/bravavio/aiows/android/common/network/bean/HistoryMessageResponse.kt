/*
 * Carries one page of chat history messages, with has_more and next_cursor for paging;
 * request_execution is parsed by SseRequestExecutionProofAdapter instead of Gson's default
 * mapping, and data is a var, so the parsed list can be replaced.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.SseRequestExecutionProof
import com.bravavio.aiows.android.common.network.SseRequestExecutionProofAdapter

data class HistoryMessageResponse(
    val success: Boolean,
    var data: List<ChatMessage>?,
    val has_more: Boolean,
    val next_cursor: String?,
    val error: Error,
    @SerializedName("request_execution")
    @JsonAdapter(SseRequestExecutionProofAdapter::class)
    val requestExecution: SseRequestExecutionProof? = null
)
