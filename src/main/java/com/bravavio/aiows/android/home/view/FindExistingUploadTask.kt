/*
 * Delegates to the upload manager to find the upload task recorded for a card id, and returns its
 * nullable result unchanged.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.UploadTaskEntity

/**
 * Lambda used within: HomeFragment.maybeAutoTriggerOfflineUpload
 */
internal suspend fun findExistingUploadTask(
    manager: AudioUploadManager,
    cardId: String,
): UploadTaskEntity? {
    return manager.getTaskByCardId(cardId)
}
