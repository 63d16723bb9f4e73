/*
 * Error details: code and message must be passed but may be null, and Gson maps snake_case keys
 * like task_id to camelCase properties.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

// 通用错误详情
data class ErrorDetail(
    val code: String?,
    val message: String?,
    val field: String? = null,
    val limit: Int? = null,
    @SerializedName("active_sessions")
    val activeSessions: Int? = null,
    @SerializedName("takeover_ticket")
    val takeoverTicket: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Int? = null,
    @SerializedName("task_id")
    val taskId: String? = null
) {
    /**
     * Shows only code, so message, takeoverTicket and other fields stay out of the string.
     */
    override fun toString(): String {
        return "ErrorDetail(code=$code)"
    }
}
