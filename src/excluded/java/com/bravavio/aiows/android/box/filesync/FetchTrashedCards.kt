/*
 * Fetches trashed cards through the shared API service, suspending on the Rx call with await
 * instead of blocking the caller.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.TrashedCardsResponse

import kotlinx.coroutines.rx3.await

internal suspend fun fetchTrashedCards(hotelId: String): TrashedCardsResponse = ApiClient.apiService.getTrashedCards(
    size = hotelId
).await()
