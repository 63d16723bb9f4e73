/*
 * Decides whether one MR20 recording part is submitted as part of its recording session, sent down
 * the per-file legacy path, held back, or rejected, and performs the session submission when every
 * check passes. submit serializes callers on one mutex and hands off to submitLocked. submitLocked
 * re-reads the row, checks the account epoch and batch context, then queries remote status and
 * resolves deleted or already-carded remote states first. Only then does it load the persisted
 * session entry, build and freeze the received request, and post it, writing the receipt back
 * through Mr20SessionStore.updateIfCurrent. The account catalog snapshot is compared again after
 * each slow step, and any change ends in Waiting("account_changed").
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Freezes locally authorized MR20 sessions and submits them to the server.
 */
object Mr20SessionSubmission {
    // Session submissions run one at a time.
    private val mutex = Mutex()

    /**
     * True when the persisted session manifest for this MR20 part does not
     * list it as `uploaded`, i.e. the original session submission left it out.
     * Explicitly selected individual imports are never covered by a session
     * manifest.
     */
    internal fun omittedFromOriginal(context: Context, row: CardFileInfoEntity): Boolean {
        // Rows that are individual imports or whose sourceDeviceType is not 3 return false, so
        // they never count as omitted.
        if (row.sourceDeviceType != 3 || row.isIndividualImport()) return false
        val owner = row.ownerFingerprint ?: return false
        val mac = row.deviceMac ?: return false
        // recordingId is preferred over fileName. A name that Mr20SessionFile cannot parse returns
        // false.
        val key = Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey ?: return false
        // Only a persisted session manifest can show that the part was left out.
        val manifest = Mr20SessionStore.read(context, owner, mac, key)?.request?.segments ?: return false
        // A manifest that lists this part with any state other than "uploaded", such as "missing",
        // still makes the result true. A manifest that does not list the part at all also makes it
        // true.
        return manifest.none { it.deviceFileKey == row.deviceFileKey && it.state == "uploaded" }
    }

    /**
     * A second caller suspends here until the first has finished, including its network round
     * trip. Two parts of one session therefore cannot submit at the same time.
     */
    suspend fun submit(
        context: Context,
        row: CardFileInfoEntity,
        batchContext: Mr20SyncBatchContext? = null
    ): Outcome = mutex.withLock { submitLocked(context, row, batchContext) }

    private suspend fun submitLocked(
        context: Context,
        row: CardFileInfoEntity,
        batchContext: Mr20SyncBatchContext?
    ): Outcome {
        // This check comes before any account, database or network access.
        if (DeviceTransferLocalTestMode.enabled) return Outcome.Waiting("debug_device_transfer_local_only")
        val owner = Mr20SessionStore.owner(context)
            ?: return Outcome.Waiting("account_unavailable")
        // The account check uses the caller's row. The re-read row below must also be eligible for
        // this same owner.
        if (row.ownerFingerprint != owner) return Outcome.Waiting("account_changed")
        // Re-read the row so its current local state, not the caller's
        // snapshot, decides this operation.
        val currentRow = row.deviceFileKey
            ?.let { HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao().queryByDeviceFileKey(it) }
            ?.takeIf { it.isCloudPipelineEligibleForOwner(owner) }
            ?: return Outcome.Waiting("local_processing_not_authorized")
        val accountGate = AccountEpochGates.get(context)
        // A batch supplies its own account so that every piece in the batch uses one epoch.
        // Otherwise a fresh one is captured, and a null capture means the account is gone.
        val account = batchContext?.account ?: accountGate.capture(owner)
            ?: return Outcome.Waiting("account_changed")
        // Any of these ends the attempt: an invalid token, a fingerprint for another owner, a
        // batch marked uncertain, or a batch scoped to a different ApiClient.BASE_URL.
        if (!accountGate.isTokenValid(account) || account.ownerFingerprint != owner ||
            batchContext?.uncertain == true ||
            (batchContext != null && batchContext.scope.target != ApiClient.BASE_URL)
        ) {
            return Outcome.Waiting("account_changed")
        }
        // Explicitly selected individual files, and files of devices other than the MR20, take the
        // legacy path.
        if (currentRow.isIndividualImport() || currentRow.sourceDeviceType != 3) return Outcome.Legacy
        // Parts left out of the original session are not submitted with it.
        if (omittedFromOriginal(context, currentRow)) {
            return Outcome.Rejected("session_part_excluded")
        }
        // The snapshot is taken before the remote call. It is compared after the fetch, before
        // freezing, and again in finishSubmitted.
        val catalogSnapshot = AccountEpochGates.get(context).snapshot()
        // Query the current remote state before entering any session or
        // re-import workflow.
        val mac = row.deviceMac ?: return Outcome.Rejected("device_identity_missing")
        val file = Mr20SessionFile.parse(row.recordingId ?: row.fileName)
            ?: return Outcome.Rejected("invalid_manifest")
        val directory = row.deviceDir?.takeIf { it.isNotBlank() }
            ?: return Outcome.Waiting("device_directory_missing")
        // Only this one file is queried. The returned map is keyed by deviceFileKey.
        val remoteStates = DeviceFileRemoteStatusRepository.fetchStatuses(
            mac,
            listOf(DeviceFileSyncManager.DeviceFile(directory, row.fileName, row.duration)),
            accountEpoch = account
        )
        val remote = remoteStates[row.deviceFileKey]
        if (AccountEpochGates.get(context).snapshot() != catalogSnapshot) {
            return Outcome.Waiting("account_changed")
        }
        // When the service returns no entry for this key, the result is an exception for the
        // caller rather than an Outcome.
        if (remote == null) throw IOException("device_status_unverified")
        if (remote.status == DeviceFileRemoteStatus.UNKNOWN) {
            return Outcome.Waiting("device_status_unknown")
        }
        // A deleted remote card keeps the local source for explicit re-import.
        if (remote.cardDeleted == true) {
            // Inside the transaction, a failed check() throws, so the transaction is abandoned and
            // the exception leaves submit. This happens if the token has expired or the row is no
            // longer eligible.
            Mr20ExplicitReimports.prepare(context, owner)
            val database = HeraLedgerDatabase.getInstance(context)
            val retained = database.withTransaction {
                check(accountGate.isTokenValid(account))
                val latest = currentRow.deviceFileKey
                    ?.let { database.cardFileInfoEntityDao().queryByDeviceFileKey(it) }
                    ?: currentRow
                check(latest.isCloudPipelineEligibleForOwner(owner) && remote.cardDeleted == true)
                latest
            }
            return Outcome.SourceRetained(retained)
        }
        // When the remote side already reports a card for this source, the piece is adopted onto
        // it. No new session is submitted.
        remote.existingCardId()?.let { existingCardId ->
            Mr20SyncBatches.pieceAdopted(
                context, batchContext, row, remote.objectKey, existingCardId, "session_existing_card"
            )
            // Record a review entry for the local members already on that card.
            Mr20SessionStore.read(context, owner, mac, file.sessionKey)?.request?.let { sessionRequest ->
                val title = row.title ?: row.fileName
                // Only uploaded members of the stored manifest whose local row belongs to this
                // owner and already carries existingCardId are included in the review.
                val members = sessionRequest.segments.filter { it.state == "uploaded" }.mapNotNull { segment ->
                    HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                        .queryByDeviceFileKey(segment.deviceFileKey)
                        ?.takeIf { it.ownerFingerprint == owner && it.cardId == existingCardId }
                }
                // holdSession may return null, in which case nothing is saved. Otherwise the hold
                // is saved with its cardId set to the adopted card.
                LongRecordingReviews.holdSession(
                    context,
                    sessionRequest,
                    sessionTitle = title,
                    account = account,
                    segments = members
                )?.let { LongRecordingReviews.saveForEpoch(context, account, it.copy(cardId = existingCardId)) }
            }
            Mr20TimeCorrectionReporter.get(context).requestFlush()
            return Outcome.ExistingCard(existingCardId)
        }
        // Any other status, or a remote card id that is not an existing card,
        // cannot be trusted as this source's card.
        if (remote.status !in setOf(
                DeviceFileRemoteStatus.NOT_FOUND,
                DeviceFileRemoteStatus.PREPARED,
                DeviceFileRemoteStatus.UPLOADED
            )
        ) {
            // Only NOT_FOUND, PREPARED and UPLOADED may continue toward a new session submission.
            return Outcome.Waiting("device_card_identity_unverified")
        }
        // With one of these statuses, a non-blank cardId means existingCardId() did not accept it
        // as an existing card, so the id cannot be tied to this source.
        if (!remote.cardId.isNullOrBlank()) return Outcome.Waiting("device_card_identity_unverified")

        // The recording manager decides whether the device counts as idle for this lookup. A null
        // entry means the end of the session has not been verified.
        val entry = Mr20SessionStore.entryForSubmission(
            context, owner, mac, file.sessionKey,
            deviceConfirmedIdle = RecordingManager.getInstance(context)
                .permitsMr20HistoricalRecovery(mac)
        ) ?: return Outcome.Waiting("session_end_unverified")
        if (entry.legacy) {
            // Legacy is returned only when the batch allows it. Otherwise the row waits for the
            // batch.
            return if (Mr20SyncBatches.beforeLegacy(context, batchContext, entry.request)) {
                Outcome.Legacy
            } else {
                Outcome.Waiting("sync_batch_legacy_pending")
            }
        }
        // A rejection code persisted by an earlier attempt is returned again without contacting
        // the server.
        entry.errorCode?.let { return Outcome.Rejected(it) }

        val request = entry.request ?: return Outcome.Waiting("session_catalog_unverified")
        // This part must be listed as uploaded in the entry's request. Being present in an earlier
        // manifest is not enough.
        if (request.segments.none { it.deviceFileKey == row.deviceFileKey && it.state == "uploaded" }) {
            return Outcome.Rejected("session_part_excluded")
        }
        // The batch must still see the same original manifest for this session.
        batchContext?.sources?.forEach { source ->
            val original = source.manifests[request.sessionKey]
            // Sources with no manifest for this session key are skipped. Only a differing
            // fingerprint stops the submission.
            if (original != null &&
                Mr20SyncBatchRouteGuard.fingerprint(original) != Mr20SyncBatchRouteGuard.fingerprint(request)
            ) {
                return Outcome.Waiting("batch_original_manifest_changed")
            }
        }
        // A session admitted or submitted in another environment cannot
        // continue here.
        entry.origin?.let { origin ->
            if (origin.environment != ApiClient.BASE_URL ||
                entry.submissionEnvironment?.let { it != ApiClient.BASE_URL } == true
            ) {
                return Outcome.Waiting("session_environment_changed")
            }
        }
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        val deletion = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val deletionAccount = deletion.currentAccount()
        // Accepted playable losses proven by the current receive, keyed by part.
        val acceptedLosses = LinkedHashMap<String, Mr20PlayableLossAcceptance>()
        // Accepted losses are gathered only for a first submission: no received request, no result
        // and no submission environment stored yet. The deletion coordinator's account must also
        // match this owner and generation.
        if (entry.receivedSubmissionRequest == null && entry.result == null &&
            entry.submissionEnvironment == null && deletionAccount != null &&
            deletionAccount.ownerFingerprint == owner && deletionAccount.generation == account.generation
        ) {
            for (segment in request.segments.filter { it.state == "uploaded" }) {
                // Parts without a proof, or whose accepted loss is not an end-marker completion,
                // are skipped. A proof that exists but fails any check below stops the whole
                // submission.
                val proof = deletion.persistence.latestProof(owner, 3, segment.deviceFileKey) ?: continue
                val acceptance = proof.acceptedLoss?.takeIf { it.isEndMarkerCompletion } ?: continue
                val local = dao.queryByDeviceFileKey(segment.deviceFileKey) ?: continue
                if (!sameCanonicalAudioPath(local.audioFilePath, proof.localPath) ||
                    !deletion.persistence.originalIndexMatchesNow(local.id, proof) ||
                    !deletion.verifies(proof, deletionAccount)
                ) {
                    return Outcome.Waiting("current_receive_proof_unverified")
                }
                acceptedLosses[segment.deviceFileKey] = acceptance
            }
        }
        // A received request persisted earlier is reused unchanged. Otherwise one is derived from
        // the request and the accepted losses, and null means the received source changed.
        val received = entry.receivedSubmissionRequest
            ?: Mr20SessionManifest.receivedSubmission(request, acceptedLosses)
            ?: return Outcome.Waiting("current_receive_source_changed")
        // Every uploaded part must have a local row that finished its own upload.
        val uploaded = received.segments.filter { it.state == "uploaded" }
        // The return inside map leaves submitLocked at the first part that is not ready. No
        // partial member list is ever built.
        val members = uploaded.map { segment ->
            dao.queryByDeviceFileKey(segment.deviceFileKey)
                ?.takeIf {
                    // A member must still be eligible for the owner, have a status of at least 3
                    // and have a non-blank object key.
                    it.isCloudPipelineEligibleForOwner(owner) && it.status >= 3 && it.status != 2 &&
                        !it.objectKey.isNullOrBlank()
                }
                ?: return Outcome.Waiting("segments_not_uploaded")
        }
        if (AccountEpochGates.get(context).snapshot() != catalogSnapshot) {
            return Outcome.Waiting("account_changed")
        }
        // An empty list means the received request lists no uploaded part.
        if (members.isEmpty()) {
            return Outcome.Waiting("recording_no_audio")
        }
        // Freezing persists the received request for this account. A null result means nothing was
        // stored, so nothing is sent.
        val frozen = Mr20SessionStore.freezeReceivedSubmission(
            context, owner, mac, file.sessionKey, request, acceptedLosses, account
        ) ?: return Outcome.Waiting("received_manifest_not_persisted")
        val hold = LongRecordingReviews.holdSession(
            context,
            frozen,
            sessionTitle = row.title ?: row.fileName,
            account = account,
            segments = members
        )
        // A null hold means no review applies and frozen is sent as is. A hold that is not
        // approved keeps the session waiting.
        if (hold != null && !hold.approved) return Outcome.Waiting("long-recording-review")
        // An approved long-recording review is carried in the submitted request.
        val submitRequest = if (hold != null && hold.approved) frozen.copy(confirmLongRecording = true) else frozen

        val cached = entry.result
        // A stored result means an earlier attempt already reached the server, so the post is
        // skipped and only the account snapshot is re-checked.
        if (cached != null) return finishSubmitted(context, catalogSnapshot, cached, members)

        // The environment is read once so that prepareSubmissionTarget and the stored receipt
        // record the same base URL.
        val environment = ApiClient.BASE_URL
        try {
            if (!Mr20SessionStore.prepareSubmissionTarget(
                    context, owner, mac, file.sessionKey, submitRequest, environment, account
                )) return Outcome.Waiting("session_environment_unverified")
            val response = ApiClient.apiService.submitRecordingSession(submitRequest, account).await()
            if (!AccountEpochGates.get(context).isTokenValid(account)) return Outcome.Waiting("account_changed")
            if (!response.success) return Outcome.Rejected(response.error?.code ?: "session_submit_rejected")
            val result = requireNotNull(response.data)
            // A failed requireNotNull or check throws here. Neither is caught by the HttpException
            // handler below, so the exception leaves submit.
            check(result.cardId.isNotBlank() && result.sessionId.isNotBlank() && result.manifestHash.isNotBlank())
            // The result is written only if the stored request still equals the one used here and
            // no result is stored yet. Otherwise the entry is left as it was.
            val updated = Mr20SessionStore.updateIfCurrent(
                context, owner, mac, file.sessionKey, account
            ) { current ->
                if (current.request == request && current.result == null) {
                    Mr20SessionStore.withAcceptedTimeReceipt(current, submitRequest, result, environment)
                        .copy(result = result)
                } else current
            }
            // Re-reading catches a concurrent writer. A stored receipt whose card id, session id
            // or manifest hash differs from this response leads to session_receipt_changed.
            val stored = Mr20SessionStore.read(context, owner, mac, file.sessionKey)?.result
            if (!updated || stored == null) return Outcome.Waiting("account_changed")
            if (stored.cardId != result.cardId || stored.sessionId != result.sessionId ||
                stored.manifestHash != result.manifestHash
            ) {
                return Outcome.Waiting("session_receipt_changed")
            }
            return finishSubmitted(context, catalogSnapshot, stored, members)
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged, so the coroutine still ends as cancelled.
            throw e
        } catch (e: HttpException) {
            if (!AccountEpochGates.get(context).isTokenValid(account)) return Outcome.Waiting("account_changed")
            val code = HttpErrors.businessCode(e)
            Log.w("MR20Session", "submit rejected http=${e.code()} code=$code segments=${request.segments.size}")
            // When the server reports the session feature as disabled, the session falls back to
            // per-file submission. That is not possible if any segment is marked missing.
            if (e.code() == 404 && code == "feature_disabled") {
                if (request.segments.any { it.state == "missing" }) {
                    return Outcome.Rejected("session_partial_unsupported")
                }
                if (!Mr20SyncBatches.beforeLegacy(context, batchContext, request)) {
                    return Outcome.Waiting("sync_batch_legacy_pending")
                }
                // Marking the entry legacy makes later calls take the entry.legacy branch without
                // posting again.
                Mr20SessionStore.updateIfCurrent(context, owner, mac, file.sessionKey, account) { latest ->
                    latest.copy(legacy = true)
                }
                return Outcome.Legacy
            }
            // The batch is told about the rejection before the code is classified.
            Mr20SyncBatches.occupancyRejected(context, batchContext, request, code)
            // Only these codes are persisted as a lasting rejection. Any other HTTP error,
            // including one with a null code, is rethrown to the caller.
            if (code !in setOf(
                    "invalid_manifest",
                    "invalid_recording_source",
                    "invalid_recording_time",
                    "device_not_owned",
                    "segment_already_imported",
                    "session_manifest_conflict"
                )
            ) {
                throw e
            }
            Mr20SessionStore.updateIfCurrent(context, owner, mac, file.sessionKey, account) { latest ->
                latest.copy(errorCode = code)
            }
            // Reaching here means code matched one of the listed strings, so it is not null.
            return Outcome.Rejected(requireNotNull(code))
        }
    }

    /**
     * The shared last step for fresh and cached receipts. The receipt is reported only while the
     * catalog snapshot still matches, and the time-correction flush is requested only in that
     * case.
     */
    private fun finishSubmitted(
        context: Context,
        catalogSnapshot: Any?,
        result: RecordingSessionResult,
        members: List<CardFileInfoEntity>
    ) =
        if (AccountEpochGates.get(context).snapshot() != catalogSnapshot) {
            Outcome.Waiting("account_changed")
        } else {
            Mr20TimeCorrectionReporter.get(context).requestFlush()
            Outcome.Submitted(result, members)
        }

    /**
     * Each call to submit returns exactly one of these, or throws.
     */
    sealed interface Outcome {
        /**
         * members are the uploaded local rows that the submitted session covers.
         */
        data class Submitted(val result: RecordingSessionResult, val members: List<CardFileInfoEntity>) : Outcome
        data class ExistingCard(val cardId: String) : Outcome
        /**
         * Carries the re-read row that was kept for explicit re-import after the remote card was
         * deleted.
         */
        data class SourceRetained(val row: CardFileInfoEntity) : Outcome
        /**
         * The row continues through the ordinary per-file submission.
         */
        data object Legacy : Outcome
        /**
         * reason is a fixed tag naming the check that held the row back.
         */
        data class Waiting(val reason: String) : Outcome
        /**
         * code is either a server error code or a local tag such as session_part_excluded.
         */
        data class Rejected(val code: String) : Outcome
    }
}
