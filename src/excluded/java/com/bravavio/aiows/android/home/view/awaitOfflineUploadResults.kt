/*
 * Starts one upload per candidate card concurrently in the receiver scope and suspends until all
 * of them finish, giving one Boolean per card.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import com.bravavio.aiows.android.db.entity.CardEntity
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.awaitOfflineUploadResults(
    candidates: List<CardEntity>,
    uploadManager: AudioUploadManager,
    fragment: HomeFragment,
    networkAvailable: Boolean,
    appCtx: Context,
    transcriptionDir: File
): List<Boolean> {
    val deferred = candidates.map { card ->
        async {
            uploadCardAsync(card, uploadManager, fragment, networkAvailable, appCtx, transcriptionDir)
        }
    }
    // awaitAll keeps the input order, so result i belongs to candidates[i], and an empty candidate
    // list returns an empty list.
    return deferred.awaitAll()
}
