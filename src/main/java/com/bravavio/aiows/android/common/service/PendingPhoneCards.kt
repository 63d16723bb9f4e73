/*
 * Keeps a per-account journal of phone recordings that still need a server card or an audio
 * upload, and drives their recovery to the cloud. Recordings are registered with their size and
 * SHA-256, so every later step can prove the file on disk is unchanged. Recovery inspects the
 * audio, gets or creates the card, binds it and enqueues the upload, then completes the entry or
 * keeps its local source. Each step re-checks the AccountEpochToken, and the shared mutex
 * serializes recovery passes, service completions and discards. Every journal change bumps a
 * counter that observers collect through updates.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.language.RecordingTranscribeLanguages
import com.bravavio.aiows.android.trans.language.sendWithTranscribeLanguage
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.PhoneFreshCaptureProof
import com.bravavio.aiows.android.common.utils.TimeUtils
import com.bravavio.aiows.android.upload.UploadDatabase
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal object PendingPhoneCards {

    /**
     * A growing counter is used instead of a plain signal because StateFlow drops a value equal to
     * its current one. Incrementing makes each notifyChanges a new value for collectors, though
     * rapid bursts can still be conflated into one.
     */
    private val changed = MutableStateFlow(0L)
    val updates: StateFlow<Long> = changed.asStateFlow()

    @Volatile private var instance: PendingPhoneCardJournal? = null
    /**
     * Held by recoverCurrent for a whole pass, by completedByOriginalService while completing and
     * by localSourceForCard while looking up, and tried by withDiscardAccess. A coroutine Mutex is
     * not reentrant, so code that runs under it, such as the discard action, must not call back
     * into these methods.
     */
    internal val mutex = Mutex()

    internal fun notifyChanges() {
        changed.update { it + 1 }
    }

    /**
     * Lists the current owner's entries for the UI in ascending meeting-time order. It returns an
     * empty list when no account epoch can be captured.
     */
    suspend fun visiblePending(context: Context): List<PendingPhoneCard> =
        withContext(Dispatchers.IO) {
            val epoch = OwnedAudioUpload.capture(context) ?: return@withContext emptyList()
            val blockingSession = PhoneRecordingService.blockingRecordingSessionId()
            val ownsActiveCapture = PhoneRecordingService.ownsActiveCapture(epoch)
            // The blocking session is always shown, and the active session is otherwise hidden.
            // Any other entry is shown when nothing is blocking, or when it is completed, unbound
            // or blocked with a code, or when it is a preserved unknown source while this account
            // does not own the active capture. For example, while a blocking recording runs, a
            // bound, unblocked, uncompleted entry from another session stays hidden.
            journal(context).entries(epoch.ownerFingerprint)
                .filter { entry ->
                    entry.sessionId == blockingSession ||
                        (entry.sessionId != PhoneRecordingService.activeSessionId &&
                            (blockingSession == null ||
                                entry.completedSource ||
                                entry.cardId == null ||
                                entry.blockedCode != null ||
                                (entry.preserveUnknownSource && !ownsActiveCapture)))
                }
                .sortedBy { it.meetingTimeMs }
        }

    suspend fun localSourceForSession(
        context: Context,
        sessionId: String,
    ): String? = withContext(Dispatchers.IO) {
        // Returns null when no account is captured, when the session has no entry, or when its
        // file fails the recordingFile checks.
        val owner = OwnedAudioUpload.capture(context)?.ownerFingerprint ?: return@withContext null
        recordingFile(context, journal(context).entries(owner).firstOrNull { it.sessionId == sessionId }?.localPath ?: return@withContext null)
            ?.absolutePath
    }

    /**
     * Runs the discard action only while holding the mutex, and only for the current epoch. It
     * returns false without waiting when the mutex is busy, or when the service still has an
     * unfinished recording or a pending continuation for this session. An account change surfaces
     * as IOException from requireCurrent, and the finally block releases the lock in every case.
     */
    suspend fun withDiscardAccess(
        context: Context,
        epoch: AccountEpochToken,
        sessionId: String,
        action: suspend () -> Boolean,
    ): Boolean {
        // tryLock is used instead of lock, so a discard never queues behind a running recovery
        // pass.
        if (!mutex.tryLock()) return false
        return try {
            requireCurrent(context, epoch)
            if (PhoneRecordingService.hasUnfinishedRecording() ||
                PhoneRecordingService.ownsPendingContinuation(epoch, sessionId)
            ) {
                false
            } else {
                action()
            }
        } finally {
            mutex.unlock()
        }
    }

    fun journal(context: Context): PendingPhoneCardJournal =
        instance ?: synchronized(this) {
            instance ?: PendingPhoneCardJournal(
                PendingPhoneCardPreferences(context),
            ).also { instance = it }
        }

    /**
     * Throws when the captured account epoch is no longer the current one or
     * an account change is in progress.
     */
    internal fun requireCurrent(context: Context, epoch: AccountEpochToken) {
        // The token is compared by equality with a fresh capture, so any difference in the
        // captured value counts as an account change.
        if (OwnedAudioUpload.capture(context) != epoch ||
            PhoneRecordingService.accountChangeInFlight()
        ) {
            throw IOException("Pending recording account changed")
        }
    }

    /** Throws when the attempt's job was cancelled or the account epoch moved on. */
    internal fun requireAttemptCurrent(job: Job?, context: Context, epoch: AccountEpochToken) {
        job?.ensureActive()
        requireCurrent(context, epoch)
    }

    /**
     * Accepts a path only when external audio storage is available, the path resolves inside the
     * app audio directory, and it names a non-empty regular file. In every other case it returns
     * null.
     */
    internal fun recordingFile(context: Context, path: String): File? {
        if (context.getExternalFilesDir("audioFile") == null) return null
        // Both paths are canonicalized, so symlinks and ".." segments are resolved before the
        // containment check.
        val root = File(RecordingAudioSource.appAudioDir(context)).canonicalFile
        val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
        // Path.startsWith compares whole name elements, not string prefixes. A sibling directory
        // whose name merely begins with the root's name is therefore rejected.
        if (!file.toPath().startsWith(root.toPath())) return null
        if (!file.isFile || file.length() <= 0L) return null
        return file
    }

    /**
     * Returns the lowercase hex SHA-256 of the file, which is 64 characters. checkActive runs
     * before every read of up to 64 KiB (DEFAULT_BUFFER_SIZE is 8192, times 8), so a cancellation
     * or account check can stop the hashing of a long recording between chunks.
     */
    internal fun sha256(file: File, checkActive: () -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Records proof of a just-captured file (its path, size, hash and owner). Only an account
     * change found at entry throws. If the producer lost ownership, the file is missing or empty,
     * or an account change has started since, the method returns without writing anything.
     */
    suspend fun rememberFreshCapture(
        context: Context,
        epoch: AccountEpochToken,
        sessionId: String,
        path: String,
        producerStillOwns: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        requireCurrent(context, epoch)
        if (!producerStillOwns()) return@withContext
        val file = recordingFile(context, path) ?: return@withContext
        // Checked again after the file lookup and before hashing and writing, because an account
        // change may have begun in the meantime.
        if (PhoneRecordingService.accountChangeInFlight()) return@withContext
        journal(context).registerFreshCapture(PhoneFreshCaptureProof(
            version = 2,
            sessionId = sessionId,
            localPath = file.absolutePath,
            bytes = file.length(),
            sha256 = sha256(file) { ensureActive() },
            owner = epoch.ownerFingerprint,
            fileAssociationUnverified = false,
        ))
        notifyChanges()
    }

    /**
     * Registers a finished recording as a pending card and returns the value that journal.remember
     * returns. The file must pass recordingFile, or IOException is thrown. The epoch is checked
     * again after the lookup and again after hashing, because hashing can take long.
     * existingCardId pre-fills the entry's card id.
     */
    suspend fun rememberCompleted(
        context: Context,
        epoch: AccountEpochToken,
        sessionId: String,
        path: String,
        meetingTimeMs: Long,
        durationMs: Long,
        language: String?,
        voiceInspection: RecordingVoiceInspection? = null,
        existingCardId: String? = null,
        preserveUnknownSource: Boolean = false,
    ): PendingPhoneCard = withContext(Dispatchers.IO) {
        requireCurrent(context, epoch)
        val file = recordingFile(context, path)
            ?: throw IOException("Original recording unavailable")
        requireCurrent(context, epoch)
        val fileSize = file.length()
        val sha = sha256(file) { ensureActive() }
        requireCurrent(context, epoch)
        journal(context).remember(PendingPhoneCard(
            sessionId = sessionId,
            owner = epoch.ownerFingerprint,
            localPath = file.absolutePath,
            fileSize = fileSize,
            sha256 = sha,
            title = TimeUtils.formatDateTimeString(meetingTimeMs),
            durationMs = durationMs,
            meetingTimeMs = meetingTimeMs,
            language = language,
            cardId = existingCardId,
            preserveUnknownSource = preserveUnknownSource,
            capturedVoiceInspection = voiceInspection,
        )).also { notifyChanges() }
    }

    /**
     * Marks a session's entry completed once the recording service has finished it itself. It
     * returns false when the entry is missing or bound to a card other than completedCardId; a
     * null completedCardId never matches a bound entry. It returns true when the entry is already
     * completed, and otherwise completes it under the mutex.
     */
    suspend fun completedByOriginalService(
        context: Context,
        epoch: AccountEpochToken,
        sessionId: String,
        completedCardId: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        requireCurrent(context, epoch)
        val entry = journal(context).entries(epoch.ownerFingerprint)
            .firstOrNull { it.sessionId == sessionId }
            ?: return@withContext false
        if (entry.completedSource) return@withContext true
        if (entry.cardId != null && entry.cardId != completedCardId) return@withContext false
        // The entry was looked up without the lock, and only the epoch is validated again here
        // before the write.
        mutex.withLock {
            requireCurrent(context, epoch)
            journal(context).complete(entry)
            notifyChanges()
            true
        }
    }

    /**
     * Writes a blocking code on a session's entry without taking the mutex, and does nothing when
     * there is no entry. The write goes through commitIfCurrent with the captured epoch, and its
     * Boolean result is ignored.
     */
    fun blockOriginal(
        context: Context,
        epoch: AccountEpochToken,
        sessionId: String,
        code: String,
    ) {
        val entry = journal(context).entries(epoch.ownerFingerprint)
            .firstOrNull { it.sessionId == sessionId } ?: return
        AccountEpochGates.get(context).commitIfCurrent(epoch) {
            journal(context).block(entry, code)
        }
    }

    /**
     * Runs one recovery pass for the current account and returns 1 when anything progressed, else
     * 0. The timeout covers both waiting for the mutex and all the work, and an expired timeout
     * counts as no progress. onlySessionId limits the pass to one entry and lets it run while a
     * recording is blocking. approveHeldTranscription lifts the hold on held entries first. An
     * account change found outside the per-entry runCatching ends the pass with an IOException to
     * the caller.
     */
    suspend fun recoverCurrent(
        context: Context,
        attemptTimeoutMillis: Long = 30_000,
        onlySessionId: String? = null,
        approveHeldTranscription: Boolean = false,
    ): Int = withContext(Dispatchers.IO) {
        val epoch = OwnedAudioUpload.capture(context) ?: return@withContext 0
        val jrnl = journal(context)
        val recovered = withTimeoutOrNull(attemptTimeoutMillis) {
            mutex.withLock {
                requireCurrent(context, epoch)
                var progressed = false
                // Sessions that the service reports as finished are reconciled only in a targeted
                // pass or when no recording is blocking.
                val shouldCloseOnline = onlySessionId != null ||
                    PhoneRecordingService.blockingRecordingSessionId() == null
                if (shouldCloseOnline) {
                    // Collects only the sessions whose journal entry is not yet marked completed.
                    // They are reconciled in a separate loop after the scan.
                    val markedCompletions = mutableListOf<String>()
                    for (sessionId in PhoneRecordingService.completedSourceSessionIds(epoch)) {
                        if (jrnl.entries(epoch.ownerFingerprint).any {
                                it.sessionId == sessionId && !it.completedSource
                            }
                        ) {
                            markedCompletions += sessionId
                        }
                    }
                    for (sessionId in markedCompletions) {
                        requireCurrent(context, epoch)
                        PhoneRecordingService.reconcileCompletedSource(
                            context, sessionId, epoch,
                        )
                        progressed = true
                    }
                }
                // A snapshot taken once, so the loop below works on entries as they were at this
                // point.
                val entries = jrnl.entries(epoch.ownerFingerprint).filter {
                    onlySessionId == null || it.sessionId == onlySessionId
                }
                // Held entries whose upload already awaits review are retained before the
                // per-entry recovery runs.
                reconcileUploadedHeldRecordings(context, epoch)
                entries.forEach { entry ->
                    requireCurrent(context, epoch)
                    // In a full pass, the blocking recording's own entry is skipped unless the
                    // service has already completed it.
                    if (onlySessionId == null &&
                        entry.sessionId == PhoneRecordingService.blockingRecordingSessionId() &&
                        !entry.completedSource
                    ) {
                        return@forEach
                    }
                    // Failures are swallowed per entry, so one bad entry does not stop the others.
                    // IllegalStateException is the exception: it is rethrown and aborts the pass.
                    // That covers refused check() commits, the unbound legacy case in recoverOne,
                    // and cancellation or timeout, because CancellationException extends
                    // IllegalStateException on the JVM.
                    runCatching {
                        val approvedEntry = if (approveHeldTranscription &&
                            entry.automaticTranscriptionHoldReason != null
                        ) {
                            var approved: PendingPhoneCard? = null
                            AccountEpochGates.get(context).commitIfCurrent(epoch) {
                                approved = jrnl.approveTranscription(entry)
                                notifyChanges()
                            }
                            // approved stays null when the gate does not run the commit or when
                            // the journal returns null. The entry is then skipped.
                            approved ?: return@forEach
                        } else {
                            entry
                        }
                        if (recoverOne(context, epoch, approvedEntry)) {
                            progressed = true
                        }
                    }.onFailure { error ->
                        if (error is IllegalStateException) throw error
                    }
                }
                progressed
            }
        } ?: false
        // Upload work is scheduled only when the pass progressed and the owner still has work.
        if (recovered && RecordingSourceReadiness.ownerHasWork(context, epoch.ownerFingerprint)) {
            AudioUploadManager.getInstance(context).scheduleUploadWork()
        }
        if (recovered) {
            // A full pass posts a general refresh, and a targeted pass posts an update for that
            // entry's card. If the entry is gone or has no card id, nothing is posted but 1 is
            // still returned.
            val refresh = if (onlySessionId == null) AppEvent.RefreshCardEvent
            else AppEvent.CardUpdatedEvent(
                jrnl.entries(epoch.ownerFingerprint).firstOrNull { entry ->
                    entry.sessionId == onlySessionId
                }?.cardId
                    ?: return@withContext if (recovered) 1 else 0
            )
            EventBusUtils.post(refresh)
        }
        if (recovered) 1 else 0
    }

    /** The user's retry of one held phone recording: it is recovered again (card, then upload) as after a stop. */
    suspend fun retryUpload(context: Context, sessionId: String): PendingPhoneRetryResult {
        val epoch = OwnedAudioUpload.capture(context) ?: return PendingPhoneRetryResult.ACCOUNT_INVALID
        val entry = withContext(Dispatchers.IO) {
            journal(context).entries(epoch.ownerFingerprint).firstOrNull { it.sessionId == sessionId }
        } ?: return PendingPhoneRetryResult.UNAVAILABLE
        if (recordingFile(context, entry.localPath) == null) return PendingPhoneRetryResult.SOURCE_MISSING
        // The local file is checked before recovery. approveHeldTranscription keeps its default of
        // false, so a retry does not lift a transcription hold.
        return if (recoverCurrent(context, onlySessionId = sessionId) > 0) PendingPhoneRetryResult.QUEUED
        else PendingPhoneRetryResult.UNAVAILABLE
    }

    /**
     * Throws IOException unless AI consent is given and the quota check reports success with
     * canRecord. Consent and the epoch are both read again after the quota call, because the 8 s
     * network wait lets either one change. A call that times out yields null and counts as
     * unavailable.
     */
    suspend fun requireCloudPreparation(
        context: Context,
        epoch: AccountEpochToken,
    ) {
        requireCurrent(context, epoch)
        if (!AiConsentGate.isAccepted()) {
            throw IOException("Recording saved locally while AI data use is disabled")
        }
        val quota = withTimeoutOrNull(8_000) {
            fetchQuotaCheck(epoch)
        }
        requireCurrent(context, epoch)
        if (quota?.success != true ||
            quota.data?.canRecord != true ||
            !AiConsentGate.isAccepted()
        ) {
            throw IOException("Cloud recording qualification is unavailable")
        }
    }

    /**
     * Calls retainUploadedReviewSource for each bound, uncompleted, unblocked entry that has a
     * transcription hold. Cancellation is rethrown. Any other exception, including an account
     * change or a refused commit, leaves the entry for a later pass.
     */
    internal suspend fun reconcileUploadedHeldRecordings(
        context: Context,
        epoch: AccountEpochToken,
    ) {
        val jrnl = journal(context)
        jrnl.entries(epoch.ownerFingerprint)
            .filter {
                it.cardId != null &&
                    !it.completedSource &&
                    it.automaticTranscriptionHoldReason != null &&
                    it.blockedCode == null
            }
            .forEach { entry ->
                try {
                    requireCurrent(context, epoch)
                    retainUploadedReviewSource(context, epoch, entry)
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                    // Entries that cannot be reconciled now are left for a later attempt.
                }
            }
    }

    /**
     * Finds the current owner's entry that is bound to cardId. It returns null when no account is
     * captured.
     */
    suspend fun entryForCard(context: Context, cardId: String): PendingPhoneCard? =
        withContext(Dispatchers.IO) {
            val owner = OwnedAudioUpload.capture(context)?.ownerFingerprint ?: return@withContext null
            journal(context).entries(owner).firstOrNull { it.cardId == cardId }
        }

    /**
     * Returns the local file path for a card in two cases: its upload is retained as awaiting
     * review, or the entry already records the caller's object key. Otherwise it returns null.
     * Only the lookup holds the mutex; the retain check and the file checks run after the mutex is
     * released.
     */
    suspend fun localSourceForCard(
        context: Context,
        cardId: String,
        objectKey: String?,
        epoch: AccountEpochToken,
    ): String? = withContext(Dispatchers.IO) {
        requireCurrent(context, epoch)
        val entry = mutex.withLock {
            requireCurrent(context, epoch)
            journal(context).entries(epoch.ownerFingerprint)
                .firstOrNull { it.cardId == cardId }
        } ?: return@withContext null
        if (retainUploadedReviewSource(context, epoch, entry)) {
            requireCurrent(context, epoch)
            recordingFile(context, entry.localPath)?.absolutePath
        } else {
            // A null objectKey argument never matches, and neither does an entry with no recorded
            // object key.
            entry.objectKey?.takeIf { it == objectKey }?.let {
                requireCurrent(context, epoch)
                recordingFile(context, entry.localPath)?.absolutePath
            }
        }
    }

    /**
     * Returns true after committing retainLocalSource when the card's upload task awaits review
     * and provably holds this entry's file, and false on any mismatch. Unknown values are
     * tolerated: a null task session id, any session id when the source is a preserved unknown
     * one, a null entry object key, and a task size of 0 or less. For example, a task size of 0
     * passes against an entry size of 1200, while 1000 against 1200 returns false. A refused
     * commit throws IllegalStateException via check.
     */
    internal suspend fun retainUploadedReviewSource(
        context: Context,
        epoch: AccountEpochToken,
        entry: PendingPhoneCard,
    ): Boolean {
        val cardId = entry.cardId ?: return false
        val task = UploadDatabase.getInstance(context).uploadTaskDao().getTaskByCardId(cardId)
            ?: return false
        // The caller's Job, so the hashing below can stop on cancellation as well as on an account
        // change.
        val upload = currentCoroutineContext()[Job]
        fun requireRetainCurrent() {
            upload?.ensureActive()
            requireCurrent(context, epoch)
        }
        requireRetainCurrent()
        if (entry.owner != epoch.ownerFingerprint ||
            task.uploadOwner != entry.owner ||
            task.cardId != cardId ||
            task.status != "AWAITING_REVIEW" ||
            task.objectKey.isNullOrBlank() ||
            (
                entry.objectKey != null &&
                    entry.objectKey != task.objectKey
                ) ||
            (
                !entry.preserveUnknownSource &&
                    task.recordingSessionId != null &&
                    task.recordingSessionId != entry.sessionId
                ) ||
            (
                task.fileSizeBytes > 0 &&
                    task.fileSizeBytes != entry.fileSize
                )
        ) return false

        // The task must point at the same canonical file, and that file must still match the
        // journal's size and hash.
        val source = recordingFile(context, entry.localPath) ?: return false
        val sameFile = runCatching {
            File(task.localFilePath).canonicalFile == source.canonicalFile
        }.getOrDefault(false)
        if (!sameFile) return false
        if (source.length() != entry.fileSize ||
            sha256(source) { requireRetainCurrent() } != entry.sha256
        ) {
            return false
        }
        requireRetainCurrent()
        check(
            AccountEpochGates.get(context).commitIfCurrent(epoch) {
                journal(context).retainLocalSource(entry, cardId, requireNotNull(task.objectKey))
            }
        )
        return true
    }

    /**
     * Recovers one entry. It returns true on progress and false when a transcription hold was
     * recorded instead. The file is verified again, and the method stops early if the upload
     * already awaits review. Unless transcription was approved, the content is prechecked. Then
     * the card is fetched or created and bound, and the upload is enqueued when the server has no
     * playable audio. Finally the card is saved locally and the entry is completed or its local
     * source retained. Failures surface as IOException, HttpException or IllegalStateException.
     */
    internal suspend fun recoverOne(
        context: Context,
        epoch: AccountEpochToken,
        entry: PendingPhoneCard,
    ): Boolean {
        val upload = currentCoroutineContext()[Job]
        val gates = AccountEpochGates.get(context)
        fun requireAttemptCurrent() {
            upload?.ensureActive()
            requireCurrent(context, epoch)
        }
        requireAttemptCurrent()
        val file = recordingFile(context, entry.localPath)
            ?: throw IOException("Original recording unavailable")
        // Size is compared first, so a changed file is usually rejected without hashing it.
        if (file.length() != entry.fileSize ||
            sha256(file) { upload?.ensureActive() } != entry.sha256
        ) {
            throw IOException("Original recording changed")
        }
        requireAttemptCurrent()
        if (retainUploadedReviewSource(context, epoch, entry)) {
            return true
        }
        if (!entry.automaticTranscriptionApproved) {
            val probedDurationMs = RecordingContentInspector.durationMs(file.path)
            // A recording longer than 30 s gets an inspection built from its probed duration
            // alone, without scanning the content.
            val inspection = if (probedDurationMs != null && probedDurationMs > 30_000L) {
                RecordingVoiceInspection(probedDurationMs, null, false)
            } else {
                // A captured inspection is reused only when it matches the probed
                // duration and is complete, found speech, or already yields a hold.
                entry.capturedVoiceInspection?.takeIf { captured ->
                    (probedDurationMs == null || captured.durationMs == probedDurationMs) &&
                        (captured.complete ||
                            (captured.speechMs ?: 0L) > 0L ||
                            RecordingPrecheckPolicy.holdReason(captured.durationMs, null, false) != null)
                }
                    ?: RecordingContentInspector.inspect(
                        context,
                        file.path,
                        checkingAccess = { requireAttemptCurrent() },
                    )
            }
            requireAttemptCurrent()
            // The file is hashed again because the inspection may have taken long, and the file
            // must still be the recorded one.
            if (file.length() != entry.fileSize ||
                sha256(file) { upload?.ensureActive() } != entry.sha256
            ) {
                throw IOException("Original recording changed during precheck")
            }
            val reason = inspection?.holdReason
            // A hold is stored through the gate, and the entry counts as not progressed. check
            // turns a refused commit into IllegalStateException.
            if (reason != null) {
                check(
                    gates.commitIfCurrent(epoch) {
                        journal(context).holdTranscription(entry, reason, inspection)
                    }
                )
                return false
            }
        }
        // A legacy source without a bound card cannot be recovered from metadata.
        if (entry.cardId == null && entry.preserveUnknownSource) {
            // Thrown as IllegalStateException, so recoverCurrent rethrows it and stops the whole
            // pass instead of skipping only this entry.
            throw IllegalStateException("Original legacy card is not bound")
        }
        requireCloudPreparation(context, epoch)
        requireAttemptCurrent()
        var transcriptionLanguage: String? = entry.language
        // A bound entry fetches its existing card. An unbound entry creates a fallback card with
        // no audio reference. When the server rejects the chosen language, onRejected clears
        // transcriptionLanguage, so no language is stored for the new card below.
        val card = entry.cardId?.let { cardId ->
            try {
                ApiClient.apiService.getCard(cardId, epoch).await()
            } catch (error: HttpException) {
                requireAttemptCurrent()
                // A 404 or 410 means the card is gone, so the entry is blocked with
                // "card_unavailable". The error is rethrown in every case.
                if (error.code() == 404 || error.code() == 410) {
                    gates.commitIfCurrent(epoch) {
                        journal(context).block(entry, "card_unavailable")
                    }
                }
                throw error
            }
        } ?: sendWithTranscribeLanguage(
            selection = entry.language,
            errorCodeOf = { response -> response.error?.code },
            onRejected = {
                requireAttemptCurrent()
                transcriptionLanguage = null
            },
        ) { language ->
            requireAttemptCurrent()
            ApiClient.apiService.createCard(
                RecordingCardRequests.offlineFallbackCard(
                    title = entry.title,
                    meetingTimeMs = entry.meetingTimeMs,
                    durationMs = entry.durationMs,
                    audioObjectKey = null,
                    fileSize = null,
                    fileName = file.name,
                    recordingSessionId = entry.sessionId,
                    language = language,
                ),
                epoch,
            )
        }.await()
        requireAttemptCurrent()
        if (!card.success) {
            // Only codes that RecordingSourceFailure treats as terminal block the entry. Other
            // failures leave it for a later attempt.
            if (RecordingSourceFailure.isTerminal(card.error?.code)) {
                AccountEpochGates.get(context).commitIfCurrent(epoch) {
                    journal(context).block(entry, requireNotNull(card.error?.code))
                }
            }
            throw IOException("Original metadata card not accepted")
        }
        val data = card.data
        val serverCardId = data.card_id
        val responseOwner = data.user_id
        // The response must name a card and an owner whose fingerprint matches the entry's owner.
        // A bound entry must also get back its own card id. A card belonging to another user is
        // rejected before anything is bound.
        if (serverCardId.isNullOrBlank() || responseOwner.isNullOrBlank() ||
            AccountEpochGates.fingerprintFor(responseOwner) != entry.owner ||
            entry.cardId != null && entry.cardId != data.card_id
        ) {
            throw IOException("Original card owner or identity not verified")
        }
        // Bind the accepted card identity before the source is uploaded.
        check(
            gates.commitIfCurrent(epoch) {
                journal(context).bind(entry, data.card_id)
            }
        )
        requireAttemptCurrent()
        val info = data.payload.info
        val audioRef = info.audioRef
        // The upload is skipped only when the server's audio reference has a non-blank object key
        // and a positive size, and resolves to a playable path.
        val playablePath = audioRef
            ?.takeIf { !it.objectKey.isNullOrBlank() && (it.size ?: 0L) > 0L }
            ?.let { RecordingAudioSource.resolvePlayablePath(context, it) }
        if (playablePath == null) {
            // The language is stored only for a newly created card. For a bound entry, the elvis
            // stops at the existing cardId.
            entry.cardId ?: transcriptionLanguage.let { language ->
                RecordingTranscribeLanguages.put(data.card_id, language)
            }
            // The session id is left out for preserved unknown sources. The check below fails on a
            // false result, so the entry is never completed without a durable upload.
            val uploaded = AudioUploadManager.getInstance(context).enqueueUpload(
                audioPath = file.path,
                targetCardId = data.card_id,
                source = "PHONE_OFFLINE",
                recordingSessionId = entry.sessionId.takeUnless { entry.preserveUnknownSource },
                recordingSource = entry.uploadRecordingSource,
                expectedEpoch = epoch,
            ).await()
            requireAttemptCurrent()
            check(uploaded) { "Original upload source not durable" }
        }
        val db = AppDatabase.getDatabase(context)
        // Also receives the caller's Job along with the card data.
        recoverOneSave(db, data, upload, context, epoch)
        requireAttemptCurrent()
        if (playablePath != null) {
            val verified = audioRef
            // The server audio counts as this recording only when its size equals the entry's size
            // and the last path segment of its file name equals the local file's name.
            if (verified == null ||
                verified.size != entry.fileSize ||
                verified.recordingAudioFileName?.substringAfterLast('/') != file.name
            ) {
                throw IOException("Original cloud audio resource is not verified")
            }
            check(
                gates.commitIfCurrent(epoch) {
                    journal(context).retainLocalSource(entry, data.card_id, requireNotNull(verified.objectKey))
                }
            )
        } else {
            check(
                gates.commitIfCurrent(epoch) {
                    journal(context).complete(entry)
                }
            )
        }
        // Upload work is scheduled after the entry is completed, and only when an upload was
        // enqueued.
        if (playablePath == null) {
            AudioUploadManager.getInstance(context).scheduleUploadWork()
        }
        EventBusUtils.post(
            if (playablePath != null) AppEvent.RefreshCardEvent
            else AppEvent.CardUpdatedEvent(data.card_id)
        )
        return true
    }

}
