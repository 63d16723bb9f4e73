/*
 * Defines per-owner storage for pending cards and three side journals: upload handoffs, fresh
 * capture proofs and unverified file paths. Implementers must supply only the card list and
 * clearAll. The journal defaults read as empty, and any non-empty write throws IOException instead
 * of being ignored. removeOwner writes empty values through every one of these.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.upload.PhoneFreshCaptureProof
import com.bravavio.aiows.android.upload.PhoneUploadHandoffRecord
import java.io.IOException

internal interface PendingPhoneCardPersistence {
    fun read(owner: String): List<PendingPhoneCard>

    fun write(owner: String, entries: List<PendingPhoneCard>)

    fun readUploadHandoffs(owner: String): List<PhoneUploadHandoffRecord> = emptyList()

    fun writeUploadHandoffs(owner: String, records: List<PhoneUploadHandoffRecord>) {
        // An empty list passes, so removeOwner still succeeds on implementations without this
        // journal.
        if (records.isNotEmpty()) throw IOException("Upload handoff journal unavailable")
    }

    fun readFreshCaptures(owner: String): List<PhoneFreshCaptureProof> = emptyList()

    fun writeFreshCaptures(owner: String, proofs: List<PhoneFreshCaptureProof>) {
        if (proofs.isNotEmpty()) throw IOException("Fresh capture proof persistence unavailable")
    }

    fun readUnverifiedFiles(owner: String): Set<String> = emptySet()

    fun writeUnverifiedFiles(owner: String, paths: Set<String>) {
        if (paths.isNotEmpty()) throw IOException("File activity persistence unavailable")
    }

    /**
     * Writes cards, then handoffs, captures and files in that order. If any write throws, the
     * later ones are not reached.
     */
    fun removeOwner(owner: String) {
        write(owner, emptyList())
        writeUploadHandoffs(owner, emptyList())
        writeFreshCaptures(owner, emptyList())
        writeUnverifiedFiles(owner, emptySet())
    }

    @Throws(IOException::class)
    fun clearAll()
}
