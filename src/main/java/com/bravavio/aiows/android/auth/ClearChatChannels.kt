package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.home.cache.ChatChannelStore

/** 清理频道缓存 */
internal suspend fun clearChatChannels() {
    // 账号切换时清空频道缓存。
    ChatChannelStore.clearForAccountSwitch()
}
