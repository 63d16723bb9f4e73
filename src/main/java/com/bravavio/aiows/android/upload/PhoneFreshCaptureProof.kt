/*
 * Records a captured file's owner, session, path, size and SHA-256 hash. valid checks the proof's
 * own fields. The matches overloads compare the proof with a handoff source or a pending card.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.annotations.JsonAdapter
import com.bravavio.aiows.android.common.service.PendingPhoneCard

internal data class PhoneFreshCaptureProof(
    val version: Int,
    val owner: String,
    val sessionId: String,
    val localPath: String,
    val bytes: Long,
    val sha256: String,
    @JsonAdapter(StrictProducerAssociationFlag::class)
    val fileAssociationUnverified: Boolean? = null,
) {
    /**
     * True only for version 2 proofs whose flag is explicitly false; a null or true flag does not
     * count.
     */
    val grantsUnsentProof: Boolean
        get() = version == 2 && fileAssociationUnverified == false

    fun valid(): Boolean {
        // The hash must be exactly 64 lowercase hex characters, so uppercase hex fails.
        return version in setOf(1, 2) && owner.isNotBlank() && sessionId.isNotBlank() &&
            localPath.isNotBlank() && bytes > 0L && sha256.matches(Regex("[0-9a-f]{64}"))
    }

    fun matches(source: PhoneUploadHandoffSource): Boolean = owner == source.owner &&
        sessionId == source.sessionId && PhoneUploadFileIdentity.samePath(localPath, source.localPath) &&
        bytes == source.bytes
    /**
     * Unlike the handoff-source overload, this one also compares the hash.
     */
    fun matches(entry: PendingPhoneCard): Boolean = owner == entry.owner && sessionId == entry.sessionId &&
        PhoneUploadFileIdentity.samePath(localPath, entry.localPath) && bytes == entry.fileSize &&
        sha256 == entry.sha256
}
