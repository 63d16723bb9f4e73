/*
 * Returns a session's recording path only when an epoch is captured, the entry's file exists, and
 * its length and SHA-256 match the journal; otherwise null, and a length mismatch skips hashing.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.upload.OwnedAudioUpload

/** Local source still owned by this session's journal entry, verified by size+hash. */
private suspend fun localSourceForSession(
    context: Context,
    sessionId: String,
): String? {
    val epoch = OwnedAudioUpload.capture(context) ?: return null
    val entry =
        PendingPhoneCards.journal(context).entries(epoch.ownerFingerprint).firstOrNull {
            it.sessionId == sessionId
        } ?: return null
    val file = PendingPhoneCards.recordingFile(context, entry.localPath) ?: return null
    return if (file.length() == entry.fileSize && PendingPhoneCards.sha256(file) == entry.sha256) {
        // Checked after hashing, so ownership is confirmed when the path is returned.
        PendingPhoneCards.requireCurrent(context, epoch)
        file.path
    } else {
        null
    }
}
