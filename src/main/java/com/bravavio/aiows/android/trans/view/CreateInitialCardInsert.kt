/*
 * Writes the card from the create-initial-card response into the local card table, after passing
 * it through sanitizeForEntity with the current user id. Any exception is logged and swallowed, so
 * the caller carries on.
 */
package com.bravavio.aiows.android.trans.view

import android.util.Log
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.sanitizeForEntity

// region createInitialCard 辅助
internal suspend fun AudioRecordActivity.insertInitialCardLocally(response: CardVoResponse) {
    try {
        val userId = ProxyAuthManager.getInstance(applicationContext).getCurrentUserId()
        cardEntityDao.insert(CardMapper.INSTANCE.toEntity(response.data.sanitizeForEntity(userId)))
    } catch (e: Exception) {
        Log.e("AudioRecordActivity", "createInitialCard insert local failed", e)
    }
}
// endregion
