/*
 * Describes a phone upload handoff built from an upload task, with a validity check and an overlap
 * test against another handoff from the same owner.
 */
package com.bravavio.aiows.android.upload

internal data class PhoneUploadHandoffSource(
    val owner: String,
    val sessionId: String,
    val cardId: String,
    val localPath: String,
    val bytes: Long,
) {
    /**
     * A zero-byte file or any blank string makes the source invalid.
     */
    fun valid(): Boolean =
        owner.isNotBlank() &&
            sessionId.isNotBlank() &&
            cardId.isNotBlank() &&
            localPath.isNotBlank() &&
            bytes > 0

    /**
     * Different owners never conflict; for one owner, a shared session, card or path is enough.
     */
    fun conflicts(other: PhoneUploadHandoffSource): Boolean =
        owner == other.owner && (
            sessionId == other.sessionId ||
                cardId == other.cardId ||
                PhoneUploadFileIdentity.samePath(localPath, other.localPath)
            )

    companion object {
        fun of(task: UploadTaskEntity): PhoneUploadHandoffSource {
            val source = PhoneUploadHandoffSource(
                owner = requireNotNull(task.uploadOwner),
                sessionId = requireNotNull(task.recordingSessionId),
                cardId = task.cardId,
                localPath = task.localFilePath,
                bytes = task.fileSizeBytes,
            )
            // A null owner or session fails in requireNotNull above; blank fields or non-positive
            // bytes fail here with IllegalStateException.
            check(source.valid())
            return source
        }
    }
}
