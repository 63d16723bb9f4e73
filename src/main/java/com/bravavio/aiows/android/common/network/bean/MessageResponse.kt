package com.bravavio.aiows.android.common.network.bean

/**
 * 发送消息的响应 envelope。
 *
 * `data` 里除 `channel_id` 外的字段（`inference_id` / `client_message_id` /
 * `thread_id` / `request_id` / `start_seq`）都声明为可空，响应里可能缺失。
 */
data class MessageResponse(
    val success: Boolean,
    val data: Data,
    val error: Error
) {
    /**
     * Only channel_id is declared non-null; callers must handle a null inference_id, thread_id,
     * request_id or start_seq.
     */
    data class Data(
        val channel_id: String,
        val inference_id: String?,
        val client_message_id: String?,
        val thread_id: String?,
        val request_id: String?,
        val start_seq: Long?
    )
}
