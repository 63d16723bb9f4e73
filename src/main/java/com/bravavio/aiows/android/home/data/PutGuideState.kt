/*
 * Uploads the home record actions guide disposition under the scope's token and suspends for the
 * response, so any call error reaches the caller.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.GuideState
import com.bravavio.aiows.android.common.network.bean.GuideStateResponse
import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope
import com.bravavio.aiows.android.home.guide.HomeGuideDisposition

import java.util.Locale

import kotlinx.coroutines.rx3.await

internal suspend fun putGuideState(value: HomeGuideDisposition, request: FetchScope): GuideStateResponse {
    // Lowercasing with Locale.ROOT keeps the sent value the same on every device locale, since
    // locale-specific case rules can change some letters.
    return ApiClient.apiService.putGuideState(
        GuideState(
            "home_record_actions",
            1,
            value.name.lowercase(Locale.ROOT)
        ),
        request.token
    ).await()
}
