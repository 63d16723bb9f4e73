/*
 * Sends one batch as a single request, with the batch's shared read value and the card ids taken
 * from the submitted keys; batches built by pendingReadBatches hold at most 200 cards.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardReadBatchRequest
import com.bravavio.aiows.android.common.network.bean.CardReadBatchResponse
import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope

import kotlinx.coroutines.rx3.await

internal suspend fun setCardReadState(
    batch: PendingReadBatch,
    submitted: Map<String, AccountCardReadStore.Pending>,
    request: FetchScope
): CardReadBatchResponse {
    return ApiClient.apiService.setCardReadState(
        CardReadBatchRequest(batch.read, submitted.keys.toList()),
        request.token
    ).await()
}
