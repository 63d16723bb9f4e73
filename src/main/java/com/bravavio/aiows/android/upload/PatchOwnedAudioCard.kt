/*
 * Updates owned audio card cardId with request under the given epoch, suspending until the Rx call
 * emits its response; an error from the call is thrown here.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import kotlinx.coroutines.rx3.await

internal suspend fun patchOwnedAudioCard(
    cardId: String,
    request: MessageCardRequest,
    epoch: AccountEpochToken,
): CardVoResponse = ApiClient.apiService
    .updateOwnedAudioCard(cardId, request, epoch)
    .await()
