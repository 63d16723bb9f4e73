/*
 * Empties the local chat message cache by calling clearAll on the cache database's message DAO.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.home.cache.ChatCacheDatabase

/** 清理本地聊天消息缓存 */
internal suspend fun clearChatMessages(appContext: Context) {
    ChatCacheDatabase.getInstance(appContext).chatMessageDao().clearAll()
}
