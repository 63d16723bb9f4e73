package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * The local source bound to this entity — served ONLY when the single completed entry with the same
 * object key still owns its file, verified by size+hash, and its owner is still current.
 * Any mismatch returns null.
 */
private suspend fun CoroutineScope.localSourceForCard(
    objectKey: String?,
    context: Context,
    epoch: AccountEpochToken,
    cardId: String,
): String? {
    try {
        // A blank key can't match any entry, and an epoch other than the captured one must not be
        // served its files.
        if (objectKey.isNullOrBlank() || OwnedAudioUpload.capture(context) != epoch) return null
        val entry =
            PendingPhoneCards.journal(context)
                .entries(epoch.ownerFingerprint)
                .filter {
                    it.completedSource &&
                        it.cardId == cardId &&
                        it.objectKey == objectKey
                }
                .singleOrNull()
                ?: return null
        val file = PendingPhoneCards.recordingFile(context, entry.localPath) ?: return null
        val job = coroutineContext[Job]
        // Size is compared first so that a mismatched file is never hashed; the hash callback
        // checks for cancellation between chunks.
        if (file.length() != entry.fileSize ||
            PendingPhoneCards.sha256(file) { job?.ensureActive() } != entry.sha256
        ) {
            return null
        }
        // The epoch is checked again because hashing can take long enough for the owner to change.
        return file.path.takeIf { OwnedAudioUpload.capture(context) == epoch }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; every other failure yields null.
        throw cause
    } catch (e: Exception) {
        return null
    }
}
