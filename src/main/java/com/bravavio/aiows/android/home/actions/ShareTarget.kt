package com.bravavio.aiows.android.home.actions

/** What a share link is created for; ShareLinkRepository maps each to the server's source type. */
sealed class ShareTarget {
    data class Recording(val cardId: String) : ShareTarget()

    data class AiReply(val channelId: String, val messageId: String) : ShareTarget()

    data class AiConversation(val channelId: String) : ShareTarget()
}
