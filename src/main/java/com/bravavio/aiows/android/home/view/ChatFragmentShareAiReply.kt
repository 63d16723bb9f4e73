/*
 * Looks up the conversation title for a channel and passes it, with the AI reply message, to the
 * share controller.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.Message

/**
 * 查询当前会话标题后分享 AI 回复
 */
internal class ChatFragmentShareAiReply(
    private val channelId: String,
    private val fragment: ChatFragment,
    private val message: Message.TextMessage
) {
    suspend fun shareAiReply() {
        // The title is null for a blank channelId, an unknown channel or a blank title, and
        // sharing still proceeds without it.
        val conversationTitle = if (channelId.isNotBlank()) {
            fragment.viewModel.conversations
                ?.findByChannelId(channelId)
                ?.title
                ?.takeIf { it.isNotBlank() }
        } else {
            null
        }

        fragment.aiShareController?.shareReply(
            message = message,
            channelId = channelId,
            conversationTitle = conversationTitle
        )
    }
}
