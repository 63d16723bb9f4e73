/*
 * Decides whether a phone recording may be discarded, either for an upload task or for a pending
 * phone card, and then carries out the discard. The `protection` methods only classify a recording
 * as UNAVAILABLE, RETAINED or AVAILABLE. The `prepare` methods re-check ownership, the journal and
 * the file's SHA-256, then freeze those values into a confirmation. `deleteFrozenSource` checks
 * that frozen state again against tasks, the journal, local card records and, when a card id
 * exists, the server. Only then does it delete the file. Every stage is tied to an
 * `AccountEpochToken`: `current` is re-checked after each slow step, and journal writes go through
 * `commitIfCurrent`.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.CardCacheReadRevision
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.common.service.PendingPhoneCardJournal
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

internal class PhoneUploadDiscard(internal val context: Context) {
    // Only a regular, non-symlinked file directly inside the app audio directory with the expected size qualifies.
    private fun controlledFile(path: String, expectedSize: Long): File? {
        // When the external audio directory cannot be resolved (null), no path qualifies at all.
        if (context.getExternalFilesDir("audioFile") == null) return null
        val file = File(path)
        val canonicalFile = file.canonicalFile
        val canonicalParent = File(RecordingAudioSource.appAudioDir(context)).canonicalFile
        return canonicalFile.takeIf {
            // Comparing the absolute path with the canonical path rejects any path that
            // canonicalisation rewrites. For example, `audioFile/../x` or a path through a
            // symlinked directory resolves elsewhere, so it yields null.
            file.absolutePath == it.path &&
                it.parentFile == canonicalParent &&
                Files.isSymbolicLink(file.toPath()).not() &&
                it.isFile &&
                it.length() == expectedSize
        }
    }

    /**
     * Both conditions must hold: the freshly captured owner token must still equal `epoch`, and
     * the gate must still accept it. A sign-out or account switch between steps therefore makes
     * every later check fail.
     */
    internal fun current(epoch: AccountEpochToken): Boolean =
        OwnedAudioUpload.capture(context) == epoch && AccountEpochGates.get(context).isTokenValid(epoch)

    /**
     * Returns false when there is no card id or no cached card row. It returns true only when the
     * cached card maps to content other than an explicit placeholder.
     */
    private suspend fun cachedContentDeveloped(cardId: String?): Boolean {
        val local = cardId?.let { AppDatabase.getDatabase(context).cardEntityDao().queryByCardId(it) }
            ?: return false
        return PhonePreparedCardPolicy.isExplicitPlaceholder(CardMapper.INSTANCE.toVo(local)).not()
    }

    // Returns the owner's upload tasks for this file; an ambiguous or mismatching association is recorded in the journal.
    private suspend fun observeFileTasks(
        epoch: AccountEpochToken,
        path: String,
        sessionId: String?,
        size: Long,
        cardId: String?,
    ): List<UploadTaskEntity> {
        val tasks = AudioUploadManager.getInstance(context).getAllTasks().filter {
            PhoneUploadFileIdentity.sameOwnerFile(it.uploadOwner, it.localFilePath, epoch.ownerFingerprint, path)
        }
        // `all` on an empty list is true, so a file with no tasks counts as eligible. A blank or
        // null session id makes any existing task ineligible.
        val eligible = tasks.all {
            sessionId?.isNotBlank() == true &&
                it.recordingSessionId == sessionId &&
                it.fileSizeBytes == size &&
                (cardId == null || it.cardId == cardId) &&
                PhoneUploadDiscardPolicy.eligible(it, epoch.ownerFingerprint)
        }
        // For example, two tasks pointing at the same path give size 2 and mark the association
        // even when each task matches. The list is returned either way, and callers decide what it
        // means.
        if (tasks.size > 1 || !eligible) {
            if (current(epoch)) {
                AccountEpochGates.get(context).commitIfCurrent(epoch) {
                    PendingPhoneCards.journal(context)
                        .markFileAssociationUnverified(epoch.ownerFingerprint, path)
                }
            }
        }
        return tasks
    }

    /**
     * Checks run in order. UNAVAILABLE covers: no captured owner, a foreign owner, a non-phone
     * source or upload type, or a file outside the controlled directory. RETAINED covers: a blank
     * session, journal or policy refusal, developed cached content, or any non-cancellation
     * exception. Everything else is AVAILABLE.
     */
    suspend fun protection(task: UploadTaskEntity): PhoneUploadDiscardProtection =
        withContext(Dispatchers.IO) {
            try {
                val owner = OwnedAudioUpload.capture(context)
                    ?: return@withContext PhoneUploadDiscardProtection.UNAVAILABLE
                if (task.uploadOwner != owner.ownerFingerprint) {
                    return@withContext PhoneUploadDiscardProtection.UNAVAILABLE
                }
                if (task.recordingSource != 2 ||
                    (task.uploadType != "PHONE" && task.uploadType != "PHONE_OFFLINE") ||
                    controlledFile(task.localFilePath, task.fileSizeBytes) == null
                ) return@withContext PhoneUploadDiscardProtection.UNAVAILABLE
                // Called only for its journaling side effect; the returned tasks are ignored here.
                observeFileTasks(
                    owner,
                    task.localFilePath,
                    task.recordingSessionId,
                    task.fileSizeBytes,
                    task.cardId,
                )
                if (task.recordingSessionId.isNullOrBlank()) {
                    return@withContext PhoneUploadDiscardProtection.RETAINED
                }
                val permitsUploadDiscard = PendingPhoneCards.journal(context)
                    .permitsUploadDiscard(PhoneUploadHandoffSource.of(task))
                if (PhoneUploadDiscardPolicy.eligible(task, owner.ownerFingerprint) &&
                    permitsUploadDiscard
                ) {
                    if (cachedContentDeveloped(task.cardId)) {
                        PhoneUploadDiscardProtection.RETAINED
                    } else {
                        PhoneUploadDiscardProtection.AVAILABLE
                    }
                } else PhoneUploadDiscardProtection.RETAINED
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PhoneUploadDiscardProtection.RETAINED
            }
        }

    /**
     * The card id used for matching and for the cache check is the journal's prepared card for the
     * entry, not `entry.cardId`.
     */
    suspend fun protection(entry: PendingPhoneCard): PhoneUploadDiscardProtection =
        withContext(Dispatchers.IO) {
            try {
                val owner = OwnedAudioUpload.capture(context)
                    ?: return@withContext PhoneUploadDiscardProtection.UNAVAILABLE
                if (entry.owner != owner.ownerFingerprint ||
                    controlledFile(entry.localPath, entry.fileSize) == null
                ) return@withContext PhoneUploadDiscardProtection.UNAVAILABLE
                val journal = PendingPhoneCards.journal(context)
                observeFileTasks(
                    owner,
                    entry.localPath,
                    entry.sessionId,
                    entry.fileSize,
                    journal.pendingPreparedCard(entry),
                )
                if (!journal.permitsPendingDiscard(entry)) {
                    return@withContext PhoneUploadDiscardProtection.RETAINED
                }
                if (cachedContentDeveloped(journal.pendingPreparedCard(entry))) {
                    PhoneUploadDiscardProtection.RETAINED
                } else {
                    PhoneUploadDiscardProtection.AVAILABLE
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PhoneUploadDiscardProtection.RETAINED
            }
        }

    /**
     * Returns null as soon as any check fails. Unlike `protection`, exceptions from the database,
     * journal or hashing propagate to the caller.
     */
    suspend fun prepare(task: UploadTaskEntity): PhoneUploadDiscardConfirmation? =
        withContext(Dispatchers.IO) {
            val owner = OwnedAudioUpload.capture(context) ?: return@withContext null
            if (PhoneUploadDiscardPolicy.eligible(task, owner.ownerFingerprint).not()) {
                return@withContext null
            }
            val journal = PendingPhoneCards.journal(context)
            val source = PhoneUploadHandoffSource.of(task)
            observeFileTasks(
                owner,
                task.localFilePath,
                task.recordingSessionId,
                task.fileSizeBytes,
                task.cardId,
            )
            if (journal.permitsUploadDiscard(source).not()) return@withContext null
            val file = controlledFile(task.localFilePath, task.fileSizeBytes)
                ?: return@withContext null
            // The hash is taken from the file as it is now. It must equal the journal's fresh
            // capture, so a recording altered after capture cannot be confirmed.
            val hash = sha256(file)
            val proof = journal.freshCaptureFor(source) ?: return@withContext null
            // `current` is checked again after hashing, because reading a large file can outlast
            // an account change.
            if (proof.sha256 != hash || current(owner).not()) return@withContext null
            PhoneUploadDiscardConfirmation(task, owner, file.path, hash)
        }

    suspend fun preparePending(
        entry: PendingPhoneCard,
    ): PhonePendingDiscardConfirmation? = withContext(Dispatchers.IO) {
            val owner = OwnedAudioUpload.capture(context) ?: return@withContext null
            val journal = PendingPhoneCards.journal(context)
            // `singleOrNull` gives null both when no entry and when several entries share the same
            // audio, so an ambiguous journal blocks the discard.
            val currentEntry = journal.entries(owner.ownerFingerprint)
                .singleOrNull { it.sameAudio(entry) } ?: return@withContext null
            // A card id that changed since the caller's snapshot means the entry moved on, so the
            // stale request is refused.
            if (currentEntry.cardId != entry.cardId ||
                journal.permitsPendingDiscard(currentEntry).not()
            ) return@withContext null
            val file = controlledFile(entry.localPath, entry.fileSize)
                ?: return@withContext null
            val hash = sha256(file)
            if (hash != entry.sha256 || current(owner).not()) {
                return@withContext null
            }
            val preparedCardId = journal.pendingPreparedCard(currentEntry)
            val relatedTasks = observeFileTasks(
                owner,
                entry.localPath,
                entry.sessionId,
                entry.fileSize,
                preparedCardId,
            )
            // Permission is asked again after `observeFileTasks`, which may have written to the
            // journal. At most one related task is allowed, and it must match this path, the
            // prepared card and the session.
            if (journal.permitsPendingDiscard(currentEntry).not() ||
                relatedTasks.size > 1 ||
                relatedTasks.all { task ->
                    PhoneUploadFileIdentity.samePath(task.localFilePath, entry.localPath) &&
                        task.cardId == preparedCardId &&
                        task.recordingSessionId == entry.sessionId
                }.not()
            ) return@withContext null
            // The related task is null when no upload task refers to the file.
            PhonePendingDiscardConfirmation(
                currentEntry,
                owner,
                file.path,
                hash,
                preparedCardId,
                relatedTasks.singleOrNull(),
            )
        }

    suspend fun discard(confirmation: PhoneUploadDiscardConfirmation): Boolean =
        safeDiscard { discardConfirmedTask(confirmation) }

    suspend fun discardPending(
        confirmation: PhonePendingDiscardConfirmation,
        notifyHome: Boolean = true,
    ): Boolean = safeDiscard { com.bravavio.aiows.android.upload.discardPending(confirmation, this, notifyHome) }

    /**
     * Runs the shared top-level discard wrapper on the IO dispatcher, so callers on the main
     * thread do no disk or network work.
     */
    private suspend fun safeDiscard(action: suspend () -> Boolean): Boolean =
        withContext(Dispatchers.IO) {
            return@withContext com.bravavio.aiows.android.upload.safeDiscard(action)
        }

    // Deletes the local recording only after local state, the journal and (when a card exists) the server all agree.
    internal suspend fun deleteFrozenSource(
        epoch: AccountEpochToken,
        sessionId: String,
        path: String,
        size: Long,
        hash: String,
        snapshotCardId: String?,
        task: UploadTaskEntity?,
        pendingSnapshot: PendingPhoneCard?,
        notifyHome: Boolean = true,
    ): Boolean {
        if (current(epoch).not()) return false
        val exactTasks = observeFileTasks(
            epoch,
            path,
            sessionId,
            size,
            snapshotCardId,
        )
        // With no task, any task tied to the file blocks deletion; with a task, it must be the
        // only one and have the same `taskId`.
        if (task == null && exactTasks.isNotEmpty()) return false
        if (task != null && (
            exactTasks.size != 1 || exactTasks.single().taskId != task.taskId
            )
        ) return false
        val file = controlledFile(path, size) ?: return false
        // The frozen hash from the confirmation must still match the bytes on disk.
        if (sha256(file) != hash) return false
        val journal = PendingPhoneCards.journal(context)
        val pendingEntries = journal.entries(epoch.ownerFingerprint)
            .filter { it.sessionId == sessionId }
        // Two journal entries for one session are ambiguous, so nothing is deleted.
        if (pendingEntries.size > 1) return false
        val pendingEntry = pendingEntries.singleOrNull()
        if (pendingSnapshot != null && (
            pendingEntry == null ||
                pendingEntry.sameAudio(pendingSnapshot).not() ||
                pendingEntry.cardId != pendingSnapshot.cardId
            )
        ) return false
        // A pending entry whose source is already completed, or whose path, size, hash or prepared
        // card no longer equals the frozen values, blocks deletion.
        if (pendingEntry != null && (
            pendingEntry.completedSource ||
                pendingEntry.localPath != path ||
                pendingEntry.fileSize != size ||
                pendingEntry.sha256 != hash ||
                journal.pendingPreparedCard(pendingEntry) != snapshotCardId
            )
        ) return false
        if (deleteFrozenSourcePermitted(task, epoch, journal, hash, pendingEntry).not()) {
            return false
        }

        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        // The filter is broad (path OR session OR card), but the check below requires each hit to
        // match both session and path. For example, a record sharing only the card id with another
        // session returns false.
        val localRecords = dao.queryAll().filter {
            it.audioFilePath == path ||
                it.sessionId == sessionId ||
                (snapshotCardId != null && it.cardId == snapshotCardId)
        }
        localRecords.forEach {
            // Records owned by a different fingerprint or carrying a device file key belong to
            // other audio, so their presence blocks deletion.
            if (it.sessionId != sessionId || it.audioFilePath != path ||
                (
                    it.ownerFingerprint.isNullOrBlank().not() &&
                        it.ownerFingerprint != epoch.ownerFingerprint
                    ) || it.deviceFileKey.isNullOrBlank().not()
            ) return false
        }
        if (snapshotCardId != null) {
            val source = PhoneUploadHandoffSource(
                epoch.ownerFingerprint,
                sessionId,
                snapshotCardId,
                path,
                size,
            )
            // A 404 or 410 is treated as "card already gone": the server checks are skipped, but
            // the placeholder discard is still requested. Other HTTP errors propagate.
            val detail = try {
                ApiClient.apiService.getCard(snapshotCardId, epoch).await()
            } catch (error: retrofit2.HttpException) {
                if (error.code() in setOf(404, 410)) null else throw error
            }
            // The token is re-checked after the network wait, before any journal write.
            if (current(epoch).not()) return false
            if (detail != null) {
                val data = detail.data
                // The server card must be this card, the same owner, the same session and source
                // 2, and must carry no device file key. Otherwise nothing is touched.
                if (detail.success.not() ||
                    data.card_id != snapshotCardId ||
                    AccountEpochGates.fingerprintFor(data.user_id) != epoch.ownerFingerprint ||
                    data.payload.links?.recordingSessionId != sessionId ||
                    data.recordingSource != 2 ||
                    data.payload.links?.deviceFileKey.isNullOrBlank().not()
                ) return false
                // Audio already exists in the cloud, so the journal records the upload as accepted
                // and the local file is kept.
                if (PhonePreparedCardPolicy.hasCloudAudio(data)) {
                    AccountEpochGates.get(context).commitIfCurrent(epoch) {
                        journal.observeUploadAccepted(source)
                    }
                    return false
                }
                // Developed cloud content is recorded as protected, and the recording is kept.
                if (PhonePreparedCardPolicy.isExplicitPlaceholder(data).not()) {
                    AccountEpochGates.get(context).commitIfCurrent(epoch) {
                        journal.observeProtectedCloudContent(source)
                    }
                    return false
                }
            }
            // Permission is re-evaluated right before the irreversible server call.
            if (current(epoch).not() || deleteFrozenSourcePermitted(
                    task,
                    epoch,
                    journal,
                    hash,
                    pendingEntry,
                ).not()
            ) return false
            val confirmed = try {
                ApiClient.apiService.discardRecordingPlaceholder(
                    snapshotCardId,
                    RecordingPlaceholderDiscardRequest(sessionId),
                    epoch,
                ).await()
            } catch (error: Exception) {
                // A 409 is recorded as protected content. Any other failure leaves the cleanup
                // marked unconfirmed. The error is rethrown in both cases.
                if (current(epoch)) {
                    AccountEpochGates.get(context).commitIfCurrent(epoch) {
                        if (error is retrofit2.HttpException && error.code() == 409) {
                            journal.observeProtectedCloudContent(source)
                        } else {
                            journal.observePlaceholderCleanupUnconfirmed(source)
                        }
                    }
                }
                throw error
            }
            if (current(epoch).not()) return false
            // The server's acknowledgement must name this card and session; otherwise cleanup is
            // recorded as unconfirmed.
            if (RecordingPlaceholderDiscardAcknowledgement.matches(
                    confirmed,
                    snapshotCardId,
                    sessionId,
                ).not()
            ) {
                AccountEpochGates.get(context).commitIfCurrent(epoch) {
                    journal.observePlaceholderCleanupUnconfirmed(source)
                }
                return false
            }
            // After a confirmed server discard, the card's cache read revision is advanced and
            // long-recording reviews are told the card is gone.
            CardCacheReadRevision.advance(snapshotCardId)
            LongRecordingReviews.cardDiscarded(context, snapshotCardId, epoch)
        }
        // The final re-check includes re-hashing, because the file could have changed during the
        // network calls.
        if (current(epoch).not() || deleteFrozenSourcePermitted(
                task,
                epoch,
                journal,
                hash,
                pendingEntry,
            ).not() || sha256(file) != hash
        ) return false
        // A recording still in progress, or a continuation owning this session, must keep its
        // file.
        if (PhoneRecordingService.hasUnfinishedRecording() ||
            PhoneRecordingService.ownsPendingContinuation(epoch, sessionId)
        ) return false
        val deleted = AccountEpochGates.get(context).commitIfCurrent(epoch) {
            val canonical = controlledFile(path, size)
            // `check` throws if the path no longer resolves to the same controlled file or if
            // deletion fails. The result of the throw is left to `commitIfCurrent`.
            check(canonical?.path == path && file.delete())
            if (pendingEntry != null) {
                journal.forgetDeletedPendingSource(pendingEntry)
            } else {
                // `task` is non-null here: with both `task` and `pendingEntry` null,
                // `deleteFrozenSourcePermitted` returns false, and the method would already have
                // returned.
                journal.forgetDeletedUploadSource(PhoneUploadHandoffSource.of(requireNotNull(task)))
            }
        }
        if (deleted.not()) return false
        // The upload task is removed only after the file and the journal entry are gone.
        task?.let { AudioUploadManager.getInstance(context).removeDiscardedTask(it.taskId) }
        if (current(epoch).not()) return false
        // Local card records and cached cards are deleted only while the token is still current.
        localRecords.forEach { dao.deleteById(it.id) }
        snapshotCardId?.let {
            AppDatabase.getDatabase(context).cardEntityDao().deleteByCardId(it)
            AppDatabase.getDatabase(context).cardDetailEntityDao().deleteByCardId(it)
        }
        if (current(epoch)) {
            CardCacheReadRevision.advanceLocal()
        }
        if (notifyHome && current(epoch)) EventBusUtils.post(AppEvent.RefreshCardEvent)
        return true
    }

    /**
     * With a task, it needs policy eligibility, journal permission and a fresh capture whose hash
     * equals `hash`. Without a task, it depends on the pending entry's permission. With neither,
     * it returns false.
     */
    private fun deleteFrozenSourcePermitted(
        task: UploadTaskEntity?,
        epoch: AccountEpochToken,
        journal: PendingPhoneCardJournal,
        hash: String,
        pendingEntry: PendingPhoneCard?,
    ): Boolean = task?.let {
        PhoneUploadDiscardPolicy.eligible(it, epoch.ownerFingerprint) &&
            journal.permitsUploadDiscard(PhoneUploadHandoffSource.of(it)) &&
            journal.freshCaptureFor(PhoneUploadHandoffSource.of(it))?.sha256 == hash
    } ?: (pendingEntry?.let(journal::permitsPendingDiscard) == true)

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                // `read` returns -1 at end of stream; a zero-length read just loops.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
