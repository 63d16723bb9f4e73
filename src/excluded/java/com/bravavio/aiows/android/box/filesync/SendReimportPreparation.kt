/*
 * Builds the reimport preparation call from a request, a source locator and the desired session,
 * then sends it with the account epoch token and suspends until the response arrives.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationResponse
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import kotlinx.coroutines.rx3.await

/**
 * await rethrows any error the Rx source emits, so a failed call reaches the caller as an
 * exception.
 */
internal suspend fun sendReimportPreparation(
    request: RecordingReimportPreparationRequest,
    sourceLocator: String,
    epoch: AccountEpochToken,
    desired: RecordingSessionRequest,
): RecordingReimportPreparationResponse {
    // Owned-device sources are sent without a locator.
    return ApiClient.getApiService().prepareRecordingReimport(
        request.copy(sourceLocator = sourceLocator.takeUnless { desired.sourceReference == "owned_device" }),
        epoch,
    ).await()
}
