package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.UploadTaskEntity

/**
 * The offline bind through the upload flow: an owned upload task, or else a legacy local file of
 * the card, is held by the upload manager while the bind runs; a source known only from the
 * pending-phone journal binds directly under the owner's epoch.
 */
internal suspend fun offlineBindRemoteTask(
    uploader: AudioUploadManager,
    req: FileOfflineBindRequest,
    epoch: AccountEpochToken,
    task: UploadTaskEntity?,
    legacyUnassociated: UploadTaskEntity?,
    repository: CardRepository,
    bindRequest: FileOfflineBindRequest,
): FileOfflineBindResponse {
    val held = task ?: legacyUnassociated
        ?: return repository.awaitOwnedAudioBind(bindRequest, epoch)
    return repository.offlineBindRemoteBlock(uploader, req, epoch, held, legacyUnassociated, bindRequest)
}
