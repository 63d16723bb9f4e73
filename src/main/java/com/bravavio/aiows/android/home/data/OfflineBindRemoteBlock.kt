/*
 * Hands the upload manager's tracked phone-bind flow the card ID, the upload task, any matched
 * local task, a consent check and the API bind call.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.UploadTaskEntity

/** Runs the owned-audio bind through the upload manager's tracked phone-bind flow, checking AI consent first. */
internal suspend fun CardRepository.offlineBindRemoteBlock(
    manager: AudioUploadManager,
    req: FileOfflineBindRequest,
    epoch: AccountEpochToken,
    taskEntity: UploadTaskEntity,
    matchedLocal: UploadTaskEntity?,
    bindRequest: FileOfflineBindRequest,
): FileOfflineBindResponse =
    manager.trackedExistingPhoneBind(
        req.cardId, epoch, taskEntity, matchedLocal,
        {
            // When consent is missing, the check throws AiConsentRequiredException rather than
            // returning a flag.
            if (!aiConsentAccepted()) {
                throw AiConsentRequiredException()
            }
        },
    ) {
        // Only bindRequest is sent to the API, and req adds just its cardId to the tracked flow.
        awaitOwnedAudioBind(bindRequest, epoch)
    }
