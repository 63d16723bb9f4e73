/*
 * Turns the repository API's Rx owned-audio bind call into a suspend function that waits for its
 * response under the given account epoch token.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse

import kotlinx.coroutines.rx3.await

internal suspend fun CardRepository.awaitOwnedAudioBind(
    bindRequest: FileOfflineBindRequest,
    epoch: AccountEpochToken,
): FileOfflineBindResponse = api.bindOwnedAudio(bindRequest, epoch).await()
