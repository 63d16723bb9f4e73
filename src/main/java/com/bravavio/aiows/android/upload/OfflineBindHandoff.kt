/*
 * Sends the owned-audio offline bind request under the account epoch through trackedPhoneHandoff,
 * passing accessors for the response's success flag, error code and HTTP status.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import kotlinx.coroutines.rx3.await

/**
 * Runs the offline bind request as a tracked phone handoff for the given task.
 */
internal suspend fun AudioUploadManager.performOfflineBindHandoff(
    task: UploadTaskEntity,
    epoch: AccountEpochToken,
    request: FileOfflineBindRequest,
): FileOfflineBindResponse = trackedPhoneHandoff(
    task,
    epoch,
    FileOfflineBindResponse::success,
    { it.error?.code },
    { it.error?.http_status },
) {
    // The Rx call is awaited here; if trackedPhoneHandoff yields null, the trailing !! throws a
    // NullPointerException.
    ApiClient.apiService.bindOwnedAudio(request, epoch).await()
}!!
