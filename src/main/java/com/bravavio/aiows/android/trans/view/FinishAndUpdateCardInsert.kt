/*
 * Saves the activity's current mCardVo into the local card table, after passing it through
 * sanitizeForEntity with the current user id. It does nothing when mCardVo is null, and any
 * exception is logged and swallowed.
 */
package com.bravavio.aiows.android.trans.view

import android.util.Log
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.sanitizeForEntity

internal suspend fun AudioRecordActivity.insertFinishedCardLocally() {
    try {
        val userId = ProxyAuthManager.getInstance(applicationContext).getCurrentUserId()
        mCardVo?.let {
            cardEntityDao.insert(CardMapper.INSTANCE.toEntity(it.sanitizeForEntity(userId)))
        }
    } catch (e: Exception) {
        Log.e("AudioRecordActivity", "finishAndUpdateCard insert local failed", e)
    }
}
