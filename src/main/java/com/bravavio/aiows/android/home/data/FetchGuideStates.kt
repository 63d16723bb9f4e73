/*
 * Requests the guide states with the scope's token, suspending until the call ends; an error from
 * the call is thrown to the caller.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.GuideStatesResponse
import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope

import kotlinx.coroutines.rx3.await

internal suspend fun fetchGuideStates(request: FetchScope): GuideStatesResponse {
    return ApiClient.apiService.getGuideStates(request.token).await()
}
