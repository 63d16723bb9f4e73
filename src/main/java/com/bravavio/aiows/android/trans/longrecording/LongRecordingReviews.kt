package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import android.media.MediaMetadataRetriever
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.ApiClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.rx3.await
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import com.bravavio.aiows.android.box.filesync.PendingReimportDiscards
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.upload.UploadDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Entry point to the long-recording reviews of the signed-in account: the ledger kept on the
 * device, and the card events (discard, restore, purge) that change its entries. Every write is
 * tied to an account token and lands only while that token is current.
 */
object LongRecordingReviews {
    val gson = Gson()

    private val completion = Mutex()

    fun ledger(context: Context): LongRecordingReviewLedger =
        LongRecordingReviewLedger(ReviewPreferences(context))

    /** The token of the account that is signed in now, or null while no account is open. */
    fun owner(context: Context): AccountEpochToken? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        val owner = snapshot.ownerFingerprint ?: return null
        if (snapshot.state != AccountEpochGate.State.OPEN) return null
        return AccountEpochToken(snapshot.generation, owner)
    }

    /** Throws once [epoch] is no longer the current account, so no later step acts for it. */
    fun requireCurrent(context: Context, epoch: AccountEpochToken) {
        if (!AccountEpochGates.get(context).isTokenValid(epoch)) {
            throw IOException("Recording review account changed")
        }
    }

    /** A ledger key built from its kind and parts, e.g. key("bind", cardId, objectKey). */
    fun key(vararg parts: String?): String = parts.joinToString(":") { it.orEmpty() }

    /** Tells open screens that the reviews of [cardId] changed. */
    fun changed(context: Context, cardId: String?) {
        EventBus.getDefault().post(LongRecordingReviewChanged)
    }

    fun clearOwner(context: Context, owner: String) {
        ledger(context).clearOwner(owner)
        LongRecordingCompletions.clearOwner(context, owner)
    }

    private fun commit(context: Context, epoch: AccountEpochToken, cardId: String, write: () -> Unit) {
        if (AccountEpochGates.get(context).commitIfCurrent(epoch, write)) changed(context, cardId)
    }

    /** The card went to the trash: its entries are retired and may come back on restore. */
    fun cardDiscarded(context: Context, cardId: String, epoch: AccountEpochToken) =
        commit(context, epoch, cardId) { ledger(context).discardCard(epoch.ownerFingerprint, cardId) }

    fun cardRestored(context: Context, cardId: String, epoch: AccountEpochToken) =
        commit(context, epoch, cardId) { ledger(context).restoreCard(epoch.ownerFingerprint, cardId) }

    /** The card is gone for good, so its entries are removed. */
    fun cardPurged(context: Context, cardId: String, epoch: AccountEpochToken) =
        commit(context, epoch, cardId) {
            val ledger = ledger(context)
            ledger.entries(epoch.ownerFingerprint)
                .filter { it.cardId == cardId }
                .forEach { ledger.remove(epoch.ownerFingerprint, it.key) }
        }

    /** Entries of the current account still waiting for the user's decision. */
    fun pending(activity: Context): List<LongRecordingReviewEntry> {
        val owner = owner(activity) ?: return emptyList()
        return ledger(activity).entries(owner.ownerFingerprint)
            .filter { !it.approved && !it.completed && !it.retired && !it.discarded }
    }

    /**
     * Asks the server to register the account's long recordings, reads every page of its reviews
     * into the ledger and returns the entries still waiting. Throws when the server can't be read.
     */
    suspend fun refresh(activity: Context): List<LongRecordingReviewEntry> = withContext(Dispatchers.IO) {
        val epoch = owner(activity) ?: return@withContext emptyList()
        synchronizeLongRecordingReviews {
            syncLongRecordingEnvelope(activity, epoch) ?: throw IOException("Recording review synchronization unavailable")
        }
        var cursor: String? = null
        do {
            val body = ApiClient.apiService.getLongRecordingReviews(cursor = cursor, epoch = epoch).await()
            requireCurrent(activity, epoch)
            val page = body.data
            if (!body.success || page == null) throw IOException("Recording reviews unavailable")
            page.items.forEach { remote ->
                val held = ledger(activity).entries(epoch.ownerFingerprint)
                    .firstOrNull { it.taskId == remote.taskId || it.cardId == remote.cardId }
                saveForEpoch(
                    activity,
                    epoch,
                    held?.copy(taskId = held.taskId ?: remote.taskId) ?: LongRecordingReviewEntry(
                        key = key("task", remote.taskId),
                        owner = epoch.ownerFingerprint,
                        title = remote.title.orEmpty(),
                        durationSeconds = remote.durationSeconds ?: 0L,
                        cardId = remote.cardId,
                        recordingSource = remote.recordingSource?.toIntOrNull(),
                        taskId = remote.taskId,
                    ),
                )
            }
            cursor = page.nextCursor
        } while (page.hasMore && cursor != null)
        pending(activity)
    }

    /**
     * Continues the review [key] of [owner]: the entry is approved, then its server task is
     * confirmed, its held bind sent with the long recording confirmed, or its held session
     * submitted; the entry is completed locally once the server took it.
     */
    suspend fun continueReview(context: Context, key: String, owner: String) {
        val epoch = this.owner(context)?.takeIf { it.ownerFingerprint == owner }
            ?: throw IOException("Recording review account changed")
        var entry: LongRecordingReviewEntry? = null
        AccountEpochGates.get(context).commitIfCurrent(epoch) { entry = ledger(context).approve(owner, key) }
        val approved = entry ?: throw IOException("Recording review account changed")
        changed(context, approved.cardId)
        val taskId = approved.taskId
        val objectKey = approved.objectKey
        val cardId = approved.cardId
        val session = approved.confirmationRequestJson ?: approved.sessionRequestJson
        try {
            when {
                taskId != null -> {
                    val response = ApiClient.apiService.confirmLongRecording(taskId, epoch).await()
                    if (!response.success) throw IOException("Long recording confirmation failed")
                }
                cardId != null && objectKey != null -> {
                    val response = bindAudio(
                        FileOfflineBindRequest(
                            cardId = cardId,
                            objectKey = objectKey,
                            fileSize = approved.fileSize,
                            recordingSessionId = approved.recordingSessionId,
                            recordingSource = approved.recordingSource,
                            durationSec = approved.durationSeconds.toDouble(),
                            confirmLongRecording = true,
                        ),
                        epoch,
                    )
                    if (!response.success) throw IOException("Long recording confirmation failed")
                }
                session != null -> {
                    val request = gson.fromJson(session, RecordingSessionRequest::class.java)
                    val current = { requireCurrent(context, epoch) }
                    submitPreparedReimport(
                        request,
                        current,
                        { confirmRecordingReimport(it, epoch) },
                        { handleReimportFailure(context, Ref.ObjectRef<LongRecordingReviewEntry>().apply { element = approved }, request, epoch, current, it) },
                    )
                }
                else -> throw IOException("Recording review has nothing to continue")
            }
        } catch (error: Exception) {
            // The server did not take it: the entry waits again, with the error its row shows.
            AccountEpochGates.get(context).commitIfCurrent(epoch) {
                ledger(context).waiting(owner, key, error = error.message ?: "failed", expectedLifecycle = approved.lifecycle)
            }
            changed(context, approved.cardId)
            throw error
        }
        requireCurrent(context, epoch)
        completeLocal(context, epoch, approved)
    }

    /** Whether a card or device file waits for review, which holds its upload and transcription. */
    fun isWaiting(context: Context, cardId: String?, deviceFileKey: String? = null): Boolean =
        runCatching {
            pending(context).any {
                (!cardId.isNullOrBlank() && it.cardId == cardId) ||
                    (!deviceFileKey.isNullOrBlank() && deviceFileKey in it.deviceFileKeys)
            }
        }.getOrDefault(false)

    /** Saves [entry] for [epoch]'s account; nothing is written once that account is gone. */
    fun saveForEpoch(context: Context, epoch: AccountEpochToken, entry: LongRecordingReviewEntry): LongRecordingReviewEntry? {
        var saved: LongRecordingReviewEntry? = null
        if (entry.owner != epoch.ownerFingerprint) return null
        AccountEpochGates.get(context).commitIfCurrent(epoch) { saved = ledger(context).save(entry) }
        saved?.let { changed(context, it.cardId) }
        return saved
    }

    /**
     * Holds a device recording session for review when its parts add up to the review threshold:
     * the session's entry is saved (keeping an earlier approval) and returned; a shorter session
     * gives null and is submitted as is.
     */
    fun holdSession(
        context: Context,
        request: RecordingSessionRequest,
        sessionTitle: String,
        account: AccountEpochToken,
        segments: List<CardFileInfoEntity>,
    ): LongRecordingReviewEntry? {
        val duration = LongRecordingReviewPolicy.manifestDuration(request.segments.map { it.durationSec })
        if (!LongRecordingReviewPolicy.requiresReview(duration)) return null
        val entry = LongRecordingReviewEntry(
            key = key("session", request.deviceMac, request.sessionKey),
            owner = account.ownerFingerprint,
            title = sessionTitle,
            durationSeconds = duration,
            fileSize = request.segments.sumOf { it.fileSize },
            recordingSource = request.recordingSource,
            recordingSessionId = request.sessionKey,
            deviceFileKeys = request.segments.map { it.deviceFileKey },
            sessionRequestJson = gson.toJson(request),
            deviceSources = segments.mapNotNull { row ->
                val fileKey = row.deviceFileKey ?: return@mapNotNull null
                val path = row.audioFilePath ?: return@mapNotNull null
                val seconds = request.segments.firstOrNull { it.deviceFileKey == fileKey }?.durationSec ?: 0
                LongRecordingDeviceSource(fileKey, path, seconds.toLong())
            },
        )
        return saveForEpoch(context, account, entry)
    }

    /**
     * Records the local audio behind an offline bind, so a bind held for review can be played and
     * continued from the phone. Only binds long enough for review, or already held, are recorded.
     */
    fun attachBindSource(
        context: Context,
        request: FileOfflineBindRequest,
        audioDuration: Long,
        uploadTitle: String,
        absPath: String?,
        fileName: String?,
        reviewEpoch: AccountEpochToken,
    ) {
        val key = key("bind", request.cardId, request.objectKey)
        val held = ledger(context).entries(reviewEpoch.ownerFingerprint).any { it.key == key }
        if (!held && !LongRecordingReviewPolicy.requiresReview(audioDuration)) return
        saveForEpoch(
            context,
            reviewEpoch,
            LongRecordingReviewEntry(
                key = key,
                owner = reviewEpoch.ownerFingerprint,
                title = uploadTitle,
                durationSeconds = audioDuration,
                cardId = request.cardId,
                objectKey = request.objectKey,
                fileSize = request.fileSize,
                localPath = absPath,
                deviceFileKeys = listOfNotNull(fileName),
            ),
        )
    }

    /**
     * The review entry that holds the offline bind [input] for [epoch]'s account: the bind's own
     * entry or one for the same card and object key. Completed entries no longer hold it, unless
     * they were retired, which keeps the bind from reaching the server.
     */
    suspend fun bindEntry(
        context: Context,
        input: FileOfflineBindRequest,
        epoch: AccountEpochToken,
    ): LongRecordingReviewEntry? = withContext(Dispatchers.IO) {
        requireCurrent(context, epoch)
        val bindKey = key("bind", input.cardId, input.objectKey)
        ledger(context).entries(epoch.ownerFingerprint).firstOrNull {
            (it.key == bindKey || it.matchesAudio(input.cardId, input.objectKey)) &&
                (!it.completed || it.retired)
        }
    }

    /**
     * Discards a local-only review (a reimport the server has not received): its discard is queued
     * and drained at once, which cancels the reimport, removes its phone audio and retires the
     * entry. Throws while part of that work is still outstanding, so the caller stays on the entry.
     */
    suspend fun discardLocalReview(context: Context, entry: LongRecordingReviewEntry, epoch: AccountEpochToken) {
        requireCurrent(context, epoch)
        PendingReimportDiscards.enqueue(context, epoch, entry)
        if (PendingReimportDiscards.drain(context, epoch)) throw IOException("Local recording discard not finished")
    }

    /**
     * The server took the approved [entry]'s bind: under one lock the card's temp is confirmed, its
     * upload task marked uploaded and its device rows pointed at the card, then the entry is
     * completed in the ledger. Every step stops once [epoch] is no longer current.
     */
    suspend fun completeLocal(
        context: Context,
        epoch: AccountEpochToken,
        entry: LongRecordingReviewEntry,
    ) = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        completion.withLock {
            requireCurrent(appContext, epoch)
            completeLocalLockedCardTemp(appContext, epoch, AppDatabase.getDatabase(appContext), entry, null)
            completeLocalLockedUploadMark(appContext, epoch, entry, UploadDatabase.getInstance(appContext))
            completeLocalLockedDeviceFiles(appContext, epoch, HeraLedgerDatabase.getInstance(appContext), entry)
            var completed = false
            AccountEpochGates.get(appContext).commitIfCurrent(epoch) {
                completed = ledger(appContext).complete(epoch.ownerFingerprint, entry.key, entry.lifecycle)
            }
            if (completed) changed(appContext, entry.cardId)
        }
    }

    /**
     * Whether a local review opened for entry [key] at [lifecycle] still stands: the account is
     * current and the entry was neither discarded, retired, completed nor moved to a newer
     * lifecycle since.
     */
    fun isLocalReviewCurrent(
        context: Context,
        key: String,
        cardId: String,
        owner: AccountEpochToken,
        lifecycle: Long,
    ): Boolean = AccountEpochGates.get(context).isTokenValid(owner) &&
        runCatching {
            ledger(context).entries(owner.ownerFingerprint).any {
                it.key == key && it.lifecycle == lifecycle && it.cardId.orEmpty() == cardId &&
                    !it.discarded && !it.retired && !it.completed
            }
        }.getOrDefault(false)

    private fun reminderPrefs(context: Context) =
        context.applicationContext.getSharedPreferences("long_recording_review_reminders", Context.MODE_PRIVATE)

    private fun dismissed(context: Context, owner: String): Set<String> =
        reminderPrefs(context).getStringSet(owner, null)?.toSet().orEmpty()

    /** Whether the user already dismissed the reminders for every one of [entries]. */
    fun remindersSuppressed(context: Context, entries: List<LongRecordingReviewEntry>): Boolean {
        val owner = owner(context) ?: return false
        return LongRecordingReminderPolicy.suppressed(entries, dismissed(context, owner.ownerFingerprint))
    }

    /** Stops reminding about [entries]; the reviews themselves stay waiting. */
    fun dismissReminders(context: Context, entries: List<LongRecordingReviewEntry>, owner: AccountEpochToken) {
        var saved = false
        AccountEpochGates.get(context).commitIfCurrent(owner) {
            val keys = dismissed(context, owner.ownerFingerprint) + entries.flatMap(LongRecordingReminderPolicy::identities)
            saved = reminderPrefs(context).edit().putStringSet(owner.ownerFingerprint, keys).commit()
        }
        if (!saved) throw IOException("Recording review reminders were not saved")
    }

    /**
     * Where each review came from, for its label and the device filter: the recording source (the
     * cloud card's when [allowCloudClaim] and the card is stored), the device MAC read from its
     * file keys, and whether it exists only on the phone so far.
     */
    suspend fun presentationOrigins(
        activity: Context,
        reviews: List<LongRecordingReviewEntry>,
        allowCloudClaim: Boolean,
    ): Map<String, LongRecordingReviewOrigin> = reviews.associate { entry ->
        val card = if (allowCloudClaim) {
            entry.cardId?.takeIf { it.isNotBlank() }?.let { runCatching { CardDetailCache.load(activity, it) }.getOrNull() }
        } else null
        entry.key to LongRecordingReviewOrigin(
            source = card?.recordingSource ?: entry.recordingSource,
            deviceMac = LongRecordingReviewPresentation.deviceMac(entry.deviceFileKeys),
            localOnlyDraft = entry.cardId.isNullOrBlank(),
        )
    }

    /** Length of a local audio file in whole seconds, or null when it can't be read. */
    fun measureSeconds(path: String?): Long? {
        if (path.isNullOrBlank() || !File(path).isFile) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.takeIf { it > 0 }?.let { it / 1000 }
        } catch (_: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}
