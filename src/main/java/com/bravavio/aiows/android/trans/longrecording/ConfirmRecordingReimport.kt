/*
 * Sends a recording reimport confirmation with the account epoch token to the API service and
 * suspends on the Rx result, returning the recording session response without any local check
 * first.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResponse

import kotlinx.coroutines.rx3.await

internal suspend fun confirmRecordingReimport(
    request: RecordingSessionRequest,
    epoch: AccountEpochToken,
): RecordingSessionResponse = ApiClient.apiService
    .confirmRecordingReimport(request, epoch)
    .await()
