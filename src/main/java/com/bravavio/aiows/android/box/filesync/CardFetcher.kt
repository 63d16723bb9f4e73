/*
 * Turns a conversation id into a card through the API service's getCard call, awaited as a
 * coroutine, with the owner's account epoch token sent along.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo

import kotlinx.coroutines.rx3.await

/** Loads a card from the server; yields null unless the response reports success. */
internal fun interface CardFetcher {
    suspend operator fun invoke(conversationId: String): CardVo?

    companion object {
        fun network(owner: AccountEpochToken): CardFetcher = CardFetcher { conversationId ->
            val response = ApiClient.apiService.getCard(conversationId, owner).await()
            // A successful response with null data still yields null, and nothing here catches
            // errors from getCard or await.
            response.data.takeIf { response.success }
        }
    }
}
