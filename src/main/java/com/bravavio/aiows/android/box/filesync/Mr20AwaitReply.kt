package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.channels.Channel

/** Receives the next reply, or `null` once the channel is closed. */
internal suspend fun awaitReply(replies: Channel<String>): String? = replies.receiveCatching().getOrNull()
