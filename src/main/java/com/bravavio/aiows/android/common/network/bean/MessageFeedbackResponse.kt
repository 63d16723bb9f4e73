/*
 * Wraps a feedback reply; success defaults to false and data to null when absent.
 */
package com.bravavio.aiows.android.common.network.bean

data class MessageFeedbackResponse(
    val success: Boolean = false,
    val data: MessageFeedbackVo? = null
)
