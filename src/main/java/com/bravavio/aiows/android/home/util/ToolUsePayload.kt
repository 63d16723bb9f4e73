/*
 * Groups a tool name with an optional card id, message, title and item strings.
 */
package com.bravavio.aiows.android.home.util

data class ToolUsePayload(
    val toolName: String,
    val cardId: String?,
    val message: String?,
    val title: String?,
    val items: List<String>
)
