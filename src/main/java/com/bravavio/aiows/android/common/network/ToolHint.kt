package com.bravavio.aiows.android.common.network

/**
 * Hint about a tool event: its lifecycle state and the tool name, if any.
 */
data class ToolHint(
    val state: ToolState,
    val toolName: String?,
)
