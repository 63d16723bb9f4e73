/*
 * Returns the object key that AudioUploadManager holds for one card id, or null.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.upload.AudioUploadManager

internal class OwnedKeyLookup(
    private val uploadManager: AudioUploadManager,
    private val cardId: String
) {
    suspend fun run(): String? = uploadManager.ownedObjectKey(cardId)
}
