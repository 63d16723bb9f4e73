/*
 * Sends an empty quota-check request tagged with the account epoch and suspends until the RxJava
 * call emits its response, using the rx3 await bridge.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.network.bean.QuotaCheckResponse

import kotlinx.coroutines.rx3.await

internal suspend fun fetchQuotaCheck(epoch: AccountEpochToken): QuotaCheckResponse =
    ApiClient.apiService.checkQuota(QuotaCheckRequest(), epoch).await()
