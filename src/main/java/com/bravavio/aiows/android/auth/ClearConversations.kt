/*
 * Clears cached conversations through the chat cache database's conversation DAO, using its
 * account-switch clearing call.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.home.cache.ChatCacheDatabase

/** 清理本地会话缓存 */
internal suspend fun clearConversations(appContext: Context) {
    ChatCacheDatabase.getInstance(appContext).conversationDao().clearAllForAccountSwitch()
}
