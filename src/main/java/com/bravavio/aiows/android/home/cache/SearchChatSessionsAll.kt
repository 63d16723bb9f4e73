/*
 * Awaits the Rx search for up to 20 sessions matching q after the cursor. It returns the data, or
 * throws IllegalStateException when the response fails or carries no data.
 */
package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.ChatSessionsData
import kotlinx.coroutines.rx3.await

/** Loads one page of chat sessions matching the search query. */
internal suspend fun searchChatSessionsAll(q: String, cursor: String?): ChatSessionsData =
    ApiClient.apiService.searchChatSessions(q, 20, cursor).await().let {
        if (it.success) checkNotNull(it.data) else throw IllegalStateException("Chat search unavailable")
    }
