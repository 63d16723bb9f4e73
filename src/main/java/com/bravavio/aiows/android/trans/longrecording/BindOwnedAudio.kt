/*
 * Binds an owned audio file through the API service with the account epoch token, suspending until
 * the Rx result completes, and returns the bind response.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse

import kotlinx.coroutines.rx3.await

internal suspend fun bindAudio(
    bindRequest: FileOfflineBindRequest,
    epoch: AccountEpochToken,
): FileOfflineBindResponse {
    // If this test-mode check throws, the bind request is never sent.
    DeviceTransferLocalTestMode.requireCloudAudioAllowed()
    return ApiClient.apiService
        .bindOwnedAudio(bindRequest, epoch)
        .await()
}
