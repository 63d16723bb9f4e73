/*
 * Fetches card details for a submitted MR20 session by its card id, awaiting the Rx call from a
 * coroutine.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVoResponse

import kotlinx.coroutines.rx3.await

/**
 * 用已提交结果中的 cardId 查询卡详情。
 */
internal suspend fun fetchMr20SessionCard(outcome: Mr20SessionSubmission.Outcome): CardVoResponse {
    // Any other outcome type throws ClassCastException, so callers must pass only Submitted.
    val cardId = (outcome as Mr20SessionSubmission.Outcome.Submitted).result.cardId
    return ApiClient.apiService.getCard(cardId).await()
}
