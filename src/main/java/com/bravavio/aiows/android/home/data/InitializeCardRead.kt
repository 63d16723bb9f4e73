/*
 * Sends the given unread card ids as the card-read initialization request under the scope's token
 * and suspends until the response comes back or the call fails.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardReadInitRequest
import com.bravavio.aiows.android.common.network.bean.CardReadInitResponse
import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope

import kotlinx.coroutines.rx3.await

internal suspend fun initializeCardRead(unread: List<String>, request: FetchScope): CardReadInitResponse {
    return ApiClient.apiService.initializeCardReadState(CardReadInitRequest(unread), request.token).await()
}
