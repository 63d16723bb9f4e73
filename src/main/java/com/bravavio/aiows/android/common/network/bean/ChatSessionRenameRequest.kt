package com.bravavio.aiows.android.common.network.bean

/** New title of a chat session. */
data class ChatSessionRenameRequest(
    val title: String,
)
