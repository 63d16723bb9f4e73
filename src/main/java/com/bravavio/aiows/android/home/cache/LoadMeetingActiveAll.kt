/*
 * Awaits the Rx call for up to 20 sessions in the "active" state after the given cursor, scoped by
 * the account epoch token.
 */
package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.ChatSessionsData
import kotlinx.coroutines.rx3.await

/** Loads one page of active chat sessions for the given account epoch. */
internal suspend fun loadMeetingActiveAll(epoch: AccountEpochToken, cursor: String?): ChatSessionsData {
    val response = ApiClient.apiService
        .getChatSessions("active", 20, cursor, epoch)
        .await()
    return if (response.success) {
        // A successful response without data also throws, through checkNotNull, so callers receive
        // either data or an exception.
        checkNotNull(response.data)
    } else {
        throw IllegalStateException("Chat session list unavailable")
    }
}
