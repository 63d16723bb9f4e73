/*
 * Gets the TransDatabaseCache instance for the given context and runs its account-switch clear on
 * it.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.trans.TransDatabaseCache

internal suspend fun clearTransDatabaseCache(appContext: Context) {
    // 账户切换时清空翻译数据库缓存。
    TransDatabaseCache.getInstance(appContext).clearAllForAccountSwitch()
}
