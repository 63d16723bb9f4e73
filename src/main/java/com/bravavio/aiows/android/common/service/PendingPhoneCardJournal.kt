/*
 * Keeps a per-owner journal of phone recordings that are waiting for cards and for upload. It is
 * backed by four persisted collections reached through the persistence object: pending card
 * entries, fresh capture proofs, upload handoff records with their attempt outcomes, and file
 * paths whose association is unverified. Every public method is synchronized on the journal and
 * reads, checks and rewrites whole lists, so each call sees the writes of the previous one. A call
 * that brings a different identity for a known session, path or card fails with an exception
 * instead of overwriting it.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import com.bravavio.aiows.android.upload.PhoneFreshCaptureProof
import com.bravavio.aiows.android.upload.PhoneUploadFileIdentity
import com.bravavio.aiows.android.upload.PhoneUploadHandoffOutcome
import com.bravavio.aiows.android.upload.PhoneUploadHandoffRecord
import com.bravavio.aiows.android.upload.PhoneUploadHandoffSource
import com.bravavio.aiows.android.upload.UploadTaskEntity
import java.io.File
import java.io.IOException

/**
 * All state lives in persistence and is read fresh on each call, so the journal itself caches
 * nothing between calls.
 */
internal class PendingPhoneCardJournal(private val persistence: PendingPhoneCardPersistence) {
    /**
     * Results are filtered by owner again after reading, so a stored entry tagged with another
     * owner is never returned.
     */
    @Synchronized fun entries(owner: String) =
        persistence.read(owner).filter { it.owner == owner }

    @Synchronized fun remember(entry: PendingPhoneCard): PendingPhoneCard {
        // Rejects blank identity fields, a non-positive size, and any hash that is not exactly 64
        // lowercase hex characters; uppercase hex fails this check with IllegalArgumentException.
        require(entry.owner.isNotBlank() && entry.sessionId.isNotBlank() && entry.localPath.isNotBlank()); require(
            entry.fileSize > 0 && entry.sha256.matches(Regex("[0-9a-f]{64}"))
        )
        val all = entries(entry.owner)
        // A session id already in the journal must describe the same audio, and remembering it
        // again returns the stored entry without adding a second entry for that session.
        all.firstOrNull { it.sessionId == entry.sessionId }?.let { existing ->
            if (!existing.sameAudio(entry)) throw IOException("Pending recording identity changed")
            val hadCardId = existing.cardId != null
            // A call without a card id returns the stored entry and writes nothing. A call with
            // one attaches it, but a different stored card id throws. For example, stored c1 then
            // remember with c2 throws, while remember with c1 rewrites the same value.
            val merged = if (entry.cardId == null) existing else {
                if (hadCardId && existing.cardId != entry.cardId) throw IOException("Pending card identity changed")
                existing.copy(cardId = entry.cardId)
            }
            if (entry.cardId != null) {
                persistence.write(entry.owner, all.map { if (it.sameAudio(existing)) merged else it })
            }
            return merged
        }
        persistence.write(entry.owner, all + entry)
        return entry
    }

    /**
     * Unlike remember, bind requires the session to be stored already and throws IOException if it
     * is gone; binding the same card id twice is accepted.
     */
    @Synchronized fun bind(entry: PendingPhoneCard, cardId: String): PendingPhoneCard {
        require(cardId.isNotBlank())
        val all = entries(entry.owner)
        val existing = all.firstOrNull { it.sessionId == entry.sessionId }
            ?: throw IOException("Pending recording removed")
        if (!existing.sameAudio(entry) || existing.cardId != null && existing.cardId != cardId) {
            throw IOException("Pending card identity changed")
        }
        val bound = existing.copy(cardId = cardId)
        persistence.write(entry.owner, all.map { if (it.sessionId == entry.sessionId) bound else it })
        return bound
    }

    @Synchronized
    fun retainLocalSource(entry: PendingPhoneCard, cardId: String, objectKey: String) {
        require(cardId.isNotBlank() && objectKey.isNotBlank())
        val all = entries(entry.owner)
        // The entry is located by sameAudio rather than by session id, and its bound card id must
        // equal the one given, else require throws IllegalArgumentException.
        val existing = all.firstOrNull { it.sameAudio(entry) }
            ?: throw IOException("Original source index removed")
        require(existing.cardId == cardId)
        // Completing the source also drops any transcription hold, and a completed entry is then
        // skipped by permitsPendingDiscard, holdTranscription and the pending fallback of
        // uploadSourceForCard.
        val retained = existing.copy(completedSource = true, objectKey = objectKey, automaticTranscriptionHoldReason = null)
        persistence.write(entry.owner, all.map { if (it.sameAudio(entry)) retained else it })
    }

    /**
     * Removes every entry with the same audio; when none matches, the unchanged list is still
     * written back.
     */
    @Synchronized fun complete(entry: PendingPhoneCard) =
        persistence.write(entry.owner, entries(entry.owner).filterNot { it.sameAudio(entry) })

    /**
     * Only the block code of matching entries changes; all their other fields keep their stored
     * values.
     */
    @Synchronized fun block(entry: PendingPhoneCard, code: String) =
        persistence.write(
            entry.owner,
            entries(entry.owner).map { if (it.sameAudio(entry)) it.copy(blockedCode = code) else it })

    @Synchronized fun registerFreshCapture(proof: PhoneFreshCaptureProof) {
        check(proof.valid())
        // An existing proof found by session or by path must agree with the new one on owner,
        // session, path, byte count and hash. Registering the same capture again is therefore a
        // no-op, while a reused session or path with other content throws IllegalStateException.
        val current = freshCaptures(proof.owner); val existing = current.firstOrNull {
            it.sessionId == proof.sessionId || PhoneUploadFileIdentity.samePath(it.localPath, proof.localPath)
        }
        if (existing != null) {
            check(
                existing.owner == proof.owner && existing.sessionId == proof.sessionId
                        && PhoneUploadFileIdentity.samePath(existing.localPath, proof.localPath)
                        && existing.bytes == proof.bytes && existing.sha256 == proof.sha256
            ) {
                "Fresh capture identity changed"
            }
            return
        }
        // Only a proof that grants unsent proof on arrival can be stored as new.
        check(proof.grantsUnsentProof) { "Missing current producer association evidence" }
        // If any handoff or unverified-file mark already touches this session or path, the proof
        // is stored with its file association marked unverified, so it grants no unsent proof,
        // even when it matches that earlier
        // record only by path or session.
        val unsentLineage = uploadHandoffs(proof.owner).any { predecessor ->
            proof.matches(predecessor.source) || predecessor.source.sessionId == proof.sessionId
                    || PhoneUploadFileIdentity.samePath(predecessor.source.localPath, proof.localPath)
        } || persistence.readUnverifiedFiles(proof.owner).any {
            PhoneUploadFileIdentity.samePath(it, proof.localPath)
        }
        persistence.writeFreshCaptures(
            proof.owner, current + if (unsentLineage) proof.copy(version = 2, fileAssociationUnverified = true) else proof
        )
    }

    /**
     * Because of singleOrNull, both zero matches and more than one match give null; a match is
     * also refused when its path is listed as unverified.
     */
    @Synchronized fun freshCaptureFor(source: PhoneUploadHandoffSource): PhoneFreshCaptureProof? =
        freshCaptures(source.owner).singleOrNull {
            it.matches(source) && it.grantsUnsentProof && persistence.readUnverifiedFiles(source.owner)
                .none { path -> PhoneUploadFileIdentity.samePath(path, source.localPath) }
        }

    @Synchronized
    fun fileTaskAssociationUnverified(task: UploadTaskEntity): Boolean {
        val taskOwner = task.uploadOwner ?: return false
        val captures = freshCaptures(taskOwner).filter {
            PhoneUploadFileIdentity.samePath(it.localPath, task.localFilePath)
        }
        val sources = entries(taskOwner).filter {
            PhoneUploadFileIdentity.samePath(it.localPath, task.localFilePath)
        }
        val handoffs = uploadHandoffs(taskOwner).filter {
            PhoneUploadFileIdentity.samePath(it.source.localPath, task.localFilePath)
        }
        if (captures.isEmpty() && sources.isEmpty() && handoffs.isEmpty()) return false
        val sessionId = task.recordingSessionId?.takeIf { it.isNotBlank() } ?: return true
        if (captures.any { it.sessionId != sessionId || it.bytes != task.fileSizeBytes }) return true
        if (sources.any {
                it.sessionId != sessionId || it.fileSize != task.fileSizeBytes
                        || it.cardId != null && it.cardId != task.cardId
            }
        ) return true
        return handoffs.any {
            it.source.sessionId != sessionId || it.source.bytes != task.fileSizeBytes
                    || it.source.cardId != task.cardId
        }
    }

    @Synchronized
    fun localFileBytesForProtection(owner: String, path: String): Long? =
        entries(owner).firstOrNull { PhoneUploadFileIdentity.samePath(it.localPath, path) }?.fileSize
            ?: freshCaptures(owner).firstOrNull { PhoneUploadFileIdentity.samePath(it.localPath, path) }?.bytes
            ?: uploadHandoffs(owner).firstOrNull {
                PhoneUploadFileIdentity.samePath(it.source.localPath, path)
            }?.source?.bytes

    @Synchronized
    fun markFileAssociationUnverified(owner: String, path: String) {
        // The canonical path is stored when it can be resolved; if resolving throws, the path as
        // given is stored instead. Proofs below are matched against the path as given.
        val canonicalPath = runCatching { File(path).canonicalPath }.getOrDefault(path)
        val paths = persistence.readUnverifiedFiles(owner)
        // The path is added only once, so an equivalent path already listed leaves the set as it
        // is.
        if (paths.none { PhoneUploadFileIdentity.samePath(it, canonicalPath) }) {
            persistence.writeUnverifiedFiles(owner, paths + canonicalPath)
        }
        val current = freshCaptures(owner)
        // Matching proofs get their file association marked unverified; the write only happens when a proof
        // actually changed.
        val poisoned = current.map {
            if (PhoneUploadFileIdentity.samePath(it.localPath, path)) it.copy(version = 2, fileAssociationUnverified = true) else it
        }
        if (poisoned != current) persistence.writeFreshCaptures(owner, poisoned)
    }

    /**
     * Discard needs an incomplete entry, exactly one matching proof that grants unsent proof, and
     * no unverified mark on the entry's path. Every handoff sharing the session or the path must
     * then match on both, on size, on card id when the entry has one, and must itself permit
     * discard. A handoff that shares only the path therefore blocks discard. With no related
     * handoff, all() is true, so the proof alone decides.
     */
    @Synchronized fun permitsPendingDiscard(entry: PendingPhoneCard): Boolean {
        if (entry.completedSource) return false
        val proof = freshCaptures(entry.owner).filter { it.matches(entry) && it.grantsUnsentProof }.singleOrNull()
            ?: return false
        if (persistence.readUnverifiedFiles(entry.owner)
                .any { PhoneUploadFileIdentity.samePath(it, entry.localPath) }
        ) return false
        return uploadHandoffs(entry.owner).filter {
            it.source.sessionId == entry.sessionId || PhoneUploadFileIdentity.samePath(it.source.localPath, entry.localPath)
        }.all {
            it.source.sessionId == entry.sessionId && PhoneUploadFileIdentity.samePath(it.source.localPath, entry.localPath)
                    && it.source.bytes == entry.fileSize
                    && (entry.cardId == null || entry.cardId == it.source.cardId)
                    && it.permitsDiscard
        }
    }

    @Synchronized
    fun uploadSourceForCard(owner: String, cardId: String): PhoneUploadHandoffSource? {
        val uploaded = uploadHandoffs(owner).filter { it.source.cardId == cardId }
            .map { it.source }.distinct()
        check(uploaded.size <= 1) { "Original phone card sources ambiguous" }
        if (uploaded.isNotEmpty()) return uploaded.single()
        val pending = entries(owner).filter { it.cardId == cardId && !it.completedSource }
        check(pending.size <= 1) { "Original pending card sources ambiguous" }
        return pending.singleOrNull()?.let {
            PhoneUploadHandoffSource(it.owner, it.sessionId, cardId, it.localPath, it.fileSize)
        }
    }

    @Synchronized
    fun pendingPreparedCard(entry: PendingPhoneCard): String? = uploadHandoffs(entry.owner).filter {
        it.source.sessionId == entry.sessionId && PhoneUploadFileIdentity.samePath(it.source.localPath, entry.localPath)
    }.map { it.source.cardId }.plus(listOfNotNull(entry.cardId)).also {
        check(it.distinct().size <= 1) { "Original pending card identity changed" }
    }.firstOrNull()

    @Synchronized
    fun registerUploadSource(source: PhoneUploadHandoffSource) {
        check(source.valid())
        val current = uploadHandoffs(source.owner)
        val existing = current.firstOrNull { it.source.conflicts(source) }
        if (existing != null) {
            check(existing.source == source) { "Upload handoff source changed" }
            return
        }
        persistence.writeUploadHandoffs(
            source.owner, current + PhoneUploadHandoffRecord(1, source, freshCaptureFor(source) != null, emptyMap())
        )
    }

    @Synchronized
    fun beginUploadAttempt(source: PhoneUploadHandoffSource, attemptId: String) {
        val current = uploadHandoffs(source.owner)
        val existing = current.firstOrNull { it.source.conflicts(source) }
        check(existing == null || existing.source == source) { "Upload handoff source changed" }
        // The record is created on demand as in registerUploadSource; each attempt id can be begun
        // only once per record and starts as IN_FLIGHT.
        val admitted = existing ?: PhoneUploadHandoffRecord(1, source, freshCaptureFor(source) != null, emptyMap())
        check(attemptId.isNotBlank() && attemptId !in admitted.attempts)
        val updated = admitted.copy(attempts = admitted.attempts + (attemptId to PhoneUploadHandoffOutcome.IN_FLIGHT))
        // The record is replaced by removing the equal source and appending the update, so the
        // touched record moves to the end of the list.
        persistence.writeUploadHandoffs(source.owner, current.filterNot { it.source == source } + updated)
    }

    @Synchronized
    fun settleUploadAttempt(
        source: PhoneUploadHandoffSource,
        attemptId: String,
        outcome: PhoneUploadHandoffOutcome,
    ) {
        val current = uploadHandoffs(source.owner)
        // Settling needs a record for exactly this source and an attempt that is currently
        // IN_FLIGHT, so an attempt settles once and cannot be set back to in flight.
        val existing = current.singleOrNull { it.source == source }
            ?: throw IOException("Upload attempt source missing")
        check(existing.attempts[attemptId] == PhoneUploadHandoffOutcome.IN_FLIGHT)
        check(outcome != PhoneUploadHandoffOutcome.IN_FLIGHT)
        val updated = existing.copy(attempts = existing.attempts + (attemptId to outcome))
        persistence.writeUploadHandoffs(source.owner, current.filterNot { it.source == source } + updated)
    }

    @Synchronized
    fun observeUploadAccepted(source: PhoneUploadHandoffSource) {
        val current = uploadHandoffs(source.owner)
        val existing = current.firstOrNull { it.source.conflicts(source) }
        check(existing == null || existing.source == source)
        // An acceptance seen outside a begun attempt goes under a fixed key, so repeated
        // observations overwrite one map entry. The record is created if none exists, and the next
        // two methods follow the same pattern with their own keys.
        val admitted = existing ?: PhoneUploadHandoffRecord(1, source, freshCaptureFor(source) != null, emptyMap())
        val updated = admitted.copy(
            attempts = admitted.attempts + ("observed-accepted" to PhoneUploadHandoffOutcome.ACCEPTED)
        )
        persistence.writeUploadHandoffs(source.owner, current.filterNot { it.source == source } + updated)
    }

    @Synchronized
    fun observeProtectedCloudContent(source: PhoneUploadHandoffSource) {
        val current = uploadHandoffs(source.owner)
        val existing = current.firstOrNull { it.source.conflicts(source) }
        check(existing == null || existing.source == source)
        val admitted = existing ?: PhoneUploadHandoffRecord(1, source, freshCaptureFor(source) != null, emptyMap())
        val updated = admitted.copy(
            attempts = admitted.attempts + ("observed-developed-content" to PhoneUploadHandoffOutcome.PROTECTED_CONTENT)
        )
        persistence.writeUploadHandoffs(source.owner, current.filterNot { it.source == source } + updated)
    }

    @Synchronized
    fun observePlaceholderCleanupUnconfirmed(source: PhoneUploadHandoffSource) {
        val current = uploadHandoffs(source.owner)
        val existing = current.firstOrNull { it.source.conflicts(source) }
        check(existing == null || existing.source == source)
        val admitted = existing ?: PhoneUploadHandoffRecord(1, source, freshCaptureFor(source) != null, emptyMap())
        val updated = admitted.copy(
            attempts = admitted.attempts + (
                    "placeholder-cleanup-unconfirmed" to PhoneUploadHandoffOutcome.CLEANUP_UNCONFIRMED
                    )
        )
        persistence.writeUploadHandoffs(source.owner, current.filterNot { it.source == source } + updated)
    }

    @Synchronized
    fun permitsUploadDiscard(source: PhoneUploadHandoffSource): Boolean {
        // Requires both a fresh proof that is usable now and a record for exactly this source that
        // permits discard; a missing record gives false.
        freshCaptureFor(source) ?: return false
        return uploadHandoffs(source.owner).singleOrNull { it.source == source }?.permitsDiscard == true
    }

    @Synchronized fun forgetDeletedUploadSource(source: PhoneUploadHandoffSource) {
        // Clears the exact handoff record, every proof that matches the source, and unverified
        // marks on its path, as three separate writes in this order.
        persistence.writeUploadHandoffs(source.owner, uploadHandoffs(source.owner).filterNot { it.source == source })
        persistence.writeFreshCaptures(
            source.owner, freshCaptures(source.owner).filterNot { it.matches(source) }
        )
        persistence.writeUnverifiedFiles(source.owner, persistence.readUnverifiedFiles(source.owner)
            .filterNot { PhoneUploadFileIdentity.samePath(it, source.localPath) }.toSet())
    }

    @Synchronized fun forgetDeletedPendingSource(entry: PendingPhoneCard) {
        // Handoffs are matched on session, path and size only, so records on that audio are
        // removed whatever their card id. The pending entry itself is removed last through
        // complete, which can be called here because the lock is reentrant.
        persistence.writeUploadHandoffs(entry.owner, uploadHandoffs(entry.owner).filterNot { record ->
            record.source.sessionId == entry.sessionId
                    && PhoneUploadFileIdentity.samePath(record.source.localPath, entry.localPath)
                    && record.source.bytes == entry.fileSize
        })
        persistence.writeFreshCaptures(entry.owner, freshCaptures(entry.owner).filterNot { it.matches(entry) })
        persistence.writeUnverifiedFiles(entry.owner, persistence.readUnverifiedFiles(entry.owner)
            .filterNot { PhoneUploadFileIdentity.samePath(it, entry.localPath) }.toSet())
        complete(entry)
    }

    @Synchronized
    private fun freshCaptures(owner: String): List<PhoneFreshCaptureProof> {
        // An invalid proof, a foreign owner, or a repeated session id or literal path string makes
        // every caller fail with IllegalStateException instead of choosing among proofs.
        val current = persistence.readFreshCaptures(owner)
        check(current.all { it.valid() && it.owner == owner }) { "Fresh capture proof store invalid" }
        check(
            current.map { it.sessionId }.distinct().size == current.size
                    && current.map { it.localPath }.distinct().size == current.size
        ) { "Fresh capture proofs ambiguous" }
        return current
    }

    @Synchronized
    private fun uploadHandoffs(owner: String): List<PhoneUploadHandoffRecord> {
        val current = persistence.readUploadHandoffs(owner)
        // The same guard for handoff records: each must be valid, belong to the owner and have a
        // distinct source.
        check(current.all { it.valid() && it.source.owner == owner }) { "Upload handoff journal invalid" }
        check(current.map { it.source }.distinct().size == current.size) { "Upload handoff journal duplicated" }
        return current
    }

    /** Records a hold reason on the matching recording unless it is already completed or approved. */
    @Synchronized
    fun holdTranscription(
        entry: PendingPhoneCard,
        reason: String,
        inspection: RecordingVoiceInspection? = null,
    ) {
        // Only reasons that the precheck policy classifies as holds are accepted.
        require(RecordingPrecheckPolicy.isHold(reason))
        val updated = entries(entry.owner).map { current ->
            if (!current.sameAudio(entry) || current.completedSource || current.automaticTranscriptionApproved) {
                current
            } else {
                // The inspection's duration replaces the stored one only when it is non-negative;
                // a null inspection keeps both the stored duration and the stored inspection.
                current.copy(
                    durationMs = inspection?.durationMs?.takeIf { it >= 0 } ?: current.durationMs,
                    automaticTranscriptionHoldReason = reason,
                    capturedVoiceInspection = inspection ?: current.capturedVoiceInspection,
                )
            }
        }
        // The list is written back even when no entry was changed.
        persistence.write(entry.owner, updated)
    }

    /** Marks the matching recording as approved for automatic transcription and clears its hold reason. */
    @Synchronized
    fun approveTranscription(entry: PendingPhoneCard): PendingPhoneCard {
        // Approval also succeeds for a completed entry; only a missing matching entry throws
        // IOException.
        val all = entries(entry.owner)
        val current = all.firstOrNull { it.sameAudio(entry) }
            ?: throw IOException("Original recording changed")
        val approved = current.copy(automaticTranscriptionApproved = true, automaticTranscriptionHoldReason = null)
        persistence.write(entry.owner, all.map { if (it.sameAudio(entry)) approved else it })
        return approved
    }

    /**
     * Removes everything stored for one owner through persistence; clearAll below removes every
     * owner and may throw IOException.
     */
    @Synchronized fun clearOwner(owner: String) = persistence.removeOwner(owner)
    @Synchronized
    @Throws(IOException::class)
    fun clearAll() = persistence.clearAll()
}
