/*
 * Session-list reply envelope; success defaults to false, and data and error default to null.
 */
package com.bravavio.aiows.android.common.network.bean

data class ChatSessionsResponse(
    val success: Boolean = false,
    val data: ChatSessionsData? = null,
    val error: Error? = null,
)
