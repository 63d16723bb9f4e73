/*
 * Returns the upload task linked to one card id, fetched from AudioUploadManager.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.UploadTaskEntity

internal class ExistingTaskLookup(
    private val uploadManager: AudioUploadManager,
    private val cardId: String
) {
    suspend fun run(): UploadTaskEntity? = uploadManager.getTaskByCardId(cardId)
}
