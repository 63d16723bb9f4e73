/*
 * Decides when MR20 recording segments may be deleted from the device automatically, keeping one
 * copy record per segment inside the Mr20SessionStore entry for an owner, MAC and session key.
 * captureImport adds a record when a committed import proof matches a segment of the session
 * request. captureUpload reads that record back before upload, and uploaded stamps it with the
 * object key and byte count. consider, scheduleArchiveRecovery and recover require every segment
 * to be backed through localProofs and verifiedProofs before enqueuing or scheduling deletion, and
 * verifyTask and localGateAllowed re-check a task before it acts. Each step re-reads the current
 * account and gives up when its generation or owner fingerprint no longer matches.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingProcessor
import com.bravavio.aiows.android.box.device.DeviceRecordingRetentionStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * verifyLocalCopy defaults to proof.verifies with the account's owner fingerprint and the proof's
 * own target. localProofs calls it with the device_import_recordings root, so a caller can swap in
 * a different check.
 */
internal class Mr20AutomaticDeletion(
    private val context: Context,
    private val deletion: DeviceDeletionCoordinator,
    private val verifyLocalCopy: (
        DeviceImportProof,
        account: DeviceDeletionAccount,
        root: File,
    ) -> Boolean = { proof, account, root ->
        proof.verifies(account.ownerFingerprint, proof.target, root)
    },
) {
    // Silently returns on every mismatch, so a segment gets a copy record only if the identity is
    // MR20, owned by this coordinator, in the current account epoch and allowed by
    // preferenceAllowed. IOException can come from canonicalPath.
    @Throws(IOException::class)
    fun captureImport(event: ImportedRecordingEvent, committedProof: DeviceImportProof?) {
        if (event.identity.deviceType != DeviceType.MR20 || !deletion.ownsImport(event.identity)) return
        val account = deletion.currentAccount() ?: return
        if (account.generation != event.identity.accountEpoch || !preferenceAllowed(event.identity.deviceMac)) return
        val recording = event.recording
        val proof = committedProof ?: return
        // The proof must describe exactly this recording: same owner, device file key, canonical
        // local path and authoritative size, and it must permit automatic deletion.
        if (proof.ownerFingerprint != account.ownerFingerprint ||
            proof.target.deviceFileKey != recording.deviceFileKey() ||
            proof.localPath != File(recording.localPath).canonicalPath ||
            proof.authoritativeSizeBytes != recording.authoritativeSizeBytes ||
            !proof.permitsAutomaticDeletion
        ) return
        val state = DeviceBindingProcessor.getInstance(context).currentState(recording.sourceDevice.mac) ?: return
        // A missing, zero or negative binding device id counts as unbound.
        val bindingDeviceId = state.deviceId?.takeIf { it > 0 } ?: return
        if (state.phase != DeviceBindingPhase.BOUND || state.deviceType != DeviceType.MR20) return
        val parsed = Mr20SessionFile.parse(recording.sourceFileName) ?: return
        // The account, ownership and legacy checks are repeated inside the update lambda because
        // the stored entry or the signed-in account may have changed since the checks above.
        Mr20SessionStore.update(context, account.ownerFingerprint, recording.sourceDevice.mac, parsed.sessionKey) { latest ->
            if (deletion.currentAccount() != account || !deletion.ownsImport(event.identity) || latest.legacy) return@update latest
            // Only segments listed in the session request qualify, matched on key and size. A
            // proof of 1000 bytes matches a segment of 1000 bytes but not one of 999.
            val matched = latest.request?.segments?.any {
                it.deviceFileKey == proof.target.deviceFileKey &&
                    it.fileSize == proof.authoritativeSizeBytes
            } == true
            if (!matched) return@update latest
            // Adding the pair replaces any earlier copy record for the same device file key.
            latest.copy(
                automaticDeletionCopies = latest.automaticDeletionCopies.orEmpty() + (
                    proof.target.deviceFileKey to Mr20AutomaticDeletionCopy(
                        proofId = proof.id,
                        accountEpoch = account.generation,
                        bindingDeviceId = bindingDeviceId,
                        bindingOperationId = state.bindOperationId,
                    )
                ),
            )
        }
    }

    // Returns the stored copy record for this row only while it still matches the expected epoch,
    // the row's canonical audio path and a verifiable proof, and null otherwise. Its result has
    // the type uploaded takes as expectedCopy.
    suspend fun captureUpload(row: CardFileInfoEntity, expectedEpoch: Long): Mr20AutomaticDeletionCopy? {
        // Source device type 3 is the MR20.
        if (row.sourceDeviceType != 3) return null
        val account = deletion.currentAccount() ?: return null
        val mac = row.deviceMac ?: return null
        if (account.generation != expectedEpoch || row.ownerFingerprint != account.ownerFingerprint ||
            !preferenceAllowed(mac)
        ) return null
        // recordingId is preferred over fileName for finding the session key.
        val parsed = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return null
        val entry = Mr20SessionStore.read(context, account.ownerFingerprint, mac, parsed.sessionKey) ?: return null
        val copy = entry.automaticDeletionCopies.orEmpty()[row.deviceFileKey] ?: return null
        val proof = deletion.persistence.proof(copy.proofId, account.ownerFingerprint) ?: return null
        // The proof must still verify against the files under filesDir/device_import_recordings,
        // not just exist in persistence.
        if (
            copy.accountEpoch != expectedEpoch ||
            proof.localPath != row.audioFilePath?.let { File(it).canonicalPath } ||
            !proof.verifies(
                account.ownerFingerprint,
                proof.target,
                File(context.filesDir, "device_import_recordings"),
            )
        ) return null
        return copy
    }

    // Records a finished upload on the segment's copy record and returns without change if the
    // account, epoch, preference or file no longer line up.
    suspend fun uploaded(
        row: CardFileInfoEntity,
        objectKey: String,
        file: File,
        expectedEpoch: Long,
        expectedCopy: Mr20AutomaticDeletionCopy,
    ) {
        if (row.sourceDeviceType != 3) return
        val account = deletion.currentAccount() ?: return
        val mac = row.deviceMac ?: return
        if (account.generation != expectedEpoch || row.ownerFingerprint != account.ownerFingerprint ||
            !preferenceAllowed(mac)
        ) return
        val parsed = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return
        val key = row.deviceFileKey ?: return
        Mr20SessionStore.update(context, account.ownerFingerprint, mac, parsed.sessionKey) { latest ->
            val current = latest.automaticDeletionCopies.orEmpty()[key] ?: return@update latest
            // Compares the row path with file.absolutePath, not a canonical path. The file must
            // still be a regular file and the object key must not be blank.
            if (current.accountEpoch != expectedEpoch || deletion.currentAccount() != account ||
                row.audioFilePath != file.absolutePath || !file.isFile || objectKey.isBlank()
            ) return@update latest
            // acceptUpload returning null leaves the entry untouched. Otherwise the accepted copy,
            // built from expectedCopy, objectKey and the current file length, replaces the stored
            // one.
            val accepted = current.acceptUpload(expectedCopy, objectKey, file.length())
            if (accepted == null) latest else latest.copy(
                automaticDeletionCopies = latest.automaticDeletionCopies.orEmpty() + (key to accepted),
            )
        }
    }

    // A null sessionKey stops here. captureImport and captureUpload pass it to the store without
    // this check.
    suspend fun consider(row: CardFileInfoEntity, card: CardVo, expectedEpoch: Long) {
        if (row.sourceDeviceType != 3) return
        val account = deletion.currentAccount() ?: return
        if (account.generation != expectedEpoch || row.ownerFingerprint != account.ownerFingerprint) return
        val mac = row.deviceMac ?: return
        val parsed = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return
        val sessionKey = parsed.sessionKey ?: return
        val entry = Mr20SessionStore.read(context, account.ownerFingerprint, mac, sessionKey) ?: return
        // Skips sessions that already have an AFTER_IMPORT task for one of their copies, so
        // repeated calls do not enqueue twice.
        if (alreadyAccepted(entry)) return
        val proofs = verifiedProofs(entry, card, account) ?: return
        deletion.enqueueMr20ArchivedCopies(account, proofs)
    }

    // Final check before a deletion task runs: the whole session must still verify against the
    // live card. Returns true only if the task's target matches one verified proof, and its
    // accepted proof either is that proof or names it as sourceProofId.
    suspend fun verifyTask(task: DeviceDeletionTask): Boolean {
        val account = deletion.currentAccount() ?: return false
        if (task.accountGeneration != account.generation || task.ownerFingerprint != account.ownerFingerprint) {
            return false
        }
        val parsed = Mr20SessionFile.parse(task.target.wireName) ?: return false
        val sessionKey = parsed.sessionKey ?: return false
        val entry = Mr20SessionStore.read(context, account.ownerFingerprint, task.target.deviceMac, sessionKey)
            ?: return false
        val result = entry.result ?: return false
        val card = try {
            ApiClient.apiService.getCard(result.cardId).await()
        } catch (e: Exception) {
            // Only a 404 with business code card/not-found clears the candidate. Any other failure
            // propagates to the caller.
            if (!cardMissing(e)) throw e
            stopCandidate(entry, account)
            return false
        }
        if (!card.success) return false
        val proofs = verifiedProofs(entry, card.data, account) ?: return false
        val taskProofId = task.proofId ?: return false
        val accepted = deletion.persistence.proof(taskProofId, account.ownerFingerprint) ?: return false
        return proofs.any { current ->
            current.target == task.target && (accepted.id == current.id || accepted.sourceProofId == current.id)
        }
    }

    // Any exception yields false. preferenceReviewPending must be exactly false, so a null result
    // also denies.
    fun preferenceAllowed(mac: String): Boolean = runCatching {
        val account = deletion.currentAccount() ?: return@runCatching false
        val ref = DeviceRef(mac, DeviceType.MR20)
        !deletion.automaticTestSafety &&
            AiConsentGate.isAccepted() &&
            DeviceAutoImportStore.preferenceReviewPending(ref, account.generation) == false &&
            DeviceRecordingRetentionStore.legacyDeletionAllowed(ref, account.generation)
    }.getOrDefault(false)

    // Requires the binding recorded at import time: same device id and bind operation id.
    // Rebinding the device therefore invalidates older copy records.
    fun localGateAllowed(target: DeviceDeletionTarget): Boolean = runCatching {
        val account = deletion.currentAccount()
        if (account == null || !preferenceAllowed(target.deviceMac)) return@runCatching false
        val parsed = Mr20SessionFile.parse(target.wireName) ?: return@runCatching false
        val sessionKey = parsed.sessionKey ?: return@runCatching false
        val entry = Mr20SessionStore.read(context, account.ownerFingerprint, target.deviceMac, sessionKey)
            ?: return@runCatching false
        val copy = entry.automaticDeletionCopies.orEmpty()[target.deviceFileKey] ?: return@runCatching false
        val state = DeviceBindingProcessor.getInstance(context).currentState(target.deviceMac)
        state != null && copy.accountEpoch == account.generation &&
            state.phase == DeviceBindingPhase.BOUND &&
            state.deviceType == DeviceType.MR20 &&
            state.deviceId == copy.bindingDeviceId &&
            state.bindOperationId == copy.bindingOperationId
    }.getOrDefault(false)

    // All-or-nothing: yields the proofs in request segment order, or null as soon as any
    // session-level or segment-level condition fails.
    private suspend fun localProofs(
        entry: Mr20SessionStore.Entry,
        account: DeviceDeletionAccount,
    ) = run {
        // The session must be non-legacy, stopped, error-free and not have a deleted card.
        if (
            deletion.currentAccount() != account ||
            !preferenceAllowed(entry.mac) ||
            entry.legacy ||
            entry.errorCode != null ||
            entry.stoppedAt == null ||
            entry.result?.cardDeleted == true
        ) {
            return@run null
        }
        val request = entry.request ?: return@run null
        val result = entry.result ?: return@run null
        if (result.cardId.isNullOrBlank() || result.sessionId.isNullOrBlank() ||
            result.manifestHash.isNullOrBlank() || request.segments.isEmpty()
        ) return@run null
        val copies = entry.automaticDeletionCopies.orEmpty()
        // Copy keys must equal the set of segment keys exactly. Three segments with two copies, or
        // with an extra fourth copy, both fail.
        if (copies.keys != request.segments.map { it.deviceFileKey }.toSet()) return@run null
        // Every copy must belong to this account generation and already carry an upload object key
        // and byte count.
        if (copies.values.any { it.accountEpoch != account.generation || it.objectKey.isNullOrBlank() || it.uploadedBytes == null }) {
            return@run null
        }
        val state = DeviceBindingProcessor.getInstance(context).currentState(entry.mac) ?: return@run null
        if (state.phase != DeviceBindingPhase.BOUND || state.deviceType != DeviceType.MR20) return@run null
        val root = File(context.filesDir, "device_import_recordings")
        // return@run null inside map abandons the whole list, so one bad segment voids deletion
        // for the entire session.
        val proofs = request.segments.map { segment ->
            val copy = copies[segment.deviceFileKey] ?: return@run null
            if (
                copy.bindingDeviceId != state.deviceId ||
                copy.bindingOperationId != state.bindOperationId ||
                copy.uploadedBytes != segment.fileSize
            ) return@run null
            // Each proof is reloaded and checked against its segment. The MAC is compared ignoring
            // case, and the local copy must still verify.
            val proof = deletion.persistence.proof(copy.proofId, account.ownerFingerprint) ?: return@run null
            if (
                proof.target.deviceType != DeviceType.MR20 ||
                proof.target.deviceFileKey != segment.deviceFileKey ||
                proof.target.deviceMac.equals(entry.mac, ignoreCase = true).not() ||
                proof.authoritativeSizeBytes != segment.fileSize ||
                !proof.permitsAutomaticDeletion ||
                !verifyLocalCopy(proof, account, root)
            ) return@run null
            proof
        }
        proofs
    }

    // Refreshes the repository only when the entry has copies. A task counts if its proofId equals
    // a copy's proofId or that id prefixed with deletion-copy-.
    private suspend fun alreadyAccepted(entry: Mr20SessionStore.Entry): Boolean {
        val copies = entry.automaticDeletionCopies.orEmpty()
        if (copies.isEmpty()) return false
        return deletion.repository.refresh().any { task ->
            task.source == DeviceDeletionSource.AFTER_IMPORT &&
                task.target.deviceType == DeviceType.MR20 &&
                task.target.deviceMac.equals(entry.mac, ignoreCase = true) &&
                copies[task.target.deviceFileKey]?.proofId?.let { proofId ->
                    task.proofId == proofId || task.proofId == "deletion-copy-$proofId"
                } == true
        }
    }

    // IOException, HTTP 5xx, 408 and 429 count as retryable. recover turns them into a pending
    // retry instead of dropping the session.
    private fun isTransient(error: Exception): Boolean = error is IOException ||
        (error is HttpException && (error.code() in 500..599 || error.code() == 408 || error.code() == 429))

    private fun cardMissing(error: Exception): Boolean =
        error is HttpException &&
            error.code() == 404 &&
            HttpErrors.businessCode(error) == "card/not-found"

    // Removes only copies whose proof ids were in the entry as passed in, so copies added to the
    // store afterwards survive. It then cancels matching tasks.
    private suspend fun stopCandidate(entry: Mr20SessionStore.Entry, account: DeviceDeletionAccount) {
        if (deletion.currentAccount() != account) return
        val proofIds = entry.automaticDeletionCopies.orEmpty().values.map { it.proofId }.toSet()
        Mr20SessionStore.update(context, account.ownerFingerprint, entry.mac, entry.sessionKey) { latest ->
            if (deletion.currentAccount() != account) return@update latest
            val copies = latest.automaticDeletionCopies.orEmpty().filterValues { it.proofId !in proofIds }
            latest.copy(automaticDeletionCopies = copies)
        }
        // Tasks may reference a copy by its raw proof id or the deletion-copy- form, as in
        // alreadyAccepted.
        val respectiveTaskIds = proofIds + proofIds.map { "deletion-copy-$it" }
        // Only AFTER_IMPORT tasks that still occupy the file and may not have sent anything yet
        // are cancelled.
        deletion.repository.refresh()
            .filter { task ->
                task.source == DeviceDeletionSource.AFTER_IMPORT &&
                    !task.phase.mayHaveSent &&
                    task.phase.occupiesFile &&
                    task.proofId in respectiveTaskIds
            }
            .forEach { deletion.repository.cancel(it.id) }
    }

    // Schedules ordered queue recovery only when every local proof already holds. Nothing is
    // enqueued here.
    suspend fun scheduleArchiveRecovery(row: CardFileInfoEntity, expectedEpoch: Long) {
        if (row.sourceDeviceType != 3) return
        val account = deletion.currentAccount() ?: return
        if (account.generation != expectedEpoch || row.ownerFingerprint != account.ownerFingerprint) return
        val mac = row.deviceMac ?: return
        val parsed = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return
        val sessionKey = parsed.sessionKey ?: return
        val entry = Mr20SessionStore.read(context, account.ownerFingerprint, mac, sessionKey) ?: return
        if (alreadyAccepted(entry)) return
        localProofs(entry, account) ?: return
        BoxRecoveryWorker.scheduleOrderedQueueRecovery(context)
    }

    // Returns true when some session needs another attempt, because of a transient failure, a
    // failed enqueue or a card not yet ready, and the account is unchanged at the end.
    suspend fun recover(rows: List<CardFileInfoEntity>, expectedEpoch: Long): Boolean {
        val account = deletion.currentAccount() ?: return false
        if (account.generation != expectedEpoch) return false
        // Keyed on MAC and session key, so several segment rows of one session are handled once.
        val seen = linkedSetOf<Pair<String, String>>()
        var pendingConnectivityRecovery = false
        rows.forEach { row ->
            if (row.sourceDeviceType != 3 ||
                !row.isCloudPipelineEligibleForOwner(account.ownerFingerprint)
            ) return@forEach
            val mac = row.deviceMac ?: return@forEach
            val parsed = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return@forEach
            val sessionKey = parsed.sessionKey ?: return@forEach
            if (!seen.add(mac to sessionKey)) return@forEach
            val entry = Mr20SessionStore.read(context, account.ownerFingerprint, mac, sessionKey) ?: return@forEach
            if (alreadyAccepted(entry)) return@forEach
            localProofs(entry, account) ?: return@forEach
            val result = entry.result ?: return@forEach
            // Cancellation is rethrown so the coroutine can stop. Other failures are classified
            // below.
            val card = try {
                ApiClient.apiService.getCard(result.cardId).await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                when {
                    // Errors that are neither a missing card nor transient skip the row without
                    // requesting a retry.
                    cardMissing(e) -> stopCandidate(entry, account)
                    isTransient(e) -> pendingConnectivityRecovery = true
                }
                return@forEach
            }
            // The card request may finish after sign-out or a settings change; stop if the account
            // or the deletion preference no longer holds.
            if (deletion.currentAccount() != account || !preferenceAllowed(mac)) return false
            if (!card.success) return@forEach
            // With an audioRef on the card, the session goes through full verification and
            // enqueue.
            if (card.data.payload.info?.audioRef != null) {
                val proofs = try {
                    verifiedProofs(entry, card.data, account)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (isTransient(e)) pendingConnectivityRecovery = true
                    return@forEach
                }
                if (proofs == null) return@forEach
                // A false enqueue counts as needing a retry only if no accepted task is found
                // afterwards.
                if (!deletion.enqueueMr20ArchivedCopies(account, proofs) && !alreadyAccepted(entry)) {
                    pendingConnectivityRecovery = true
                }
                return@forEach
            }
            // Without an audioRef, a retry is requested while the card still matches this
            // session's card id, session id, session key and manifest hash and its
            // meetingTaskStatus is none of 2, 4 or 5.
            val info = card.data.payload.info
            if (card.data.card_id == result.cardId &&
                info?.recordingContext?.sessionId == result.sessionId &&
                info.recordingContext?.sessionKey == entry.sessionKey &&
                info.audioManifest?.manifestHash == result.manifestHash &&
                card.data.payload.temp?.meetingTaskStatus !in setOf(2, 4, 5)
            ) {
                pendingConnectivityRecovery = true
            }
        }
        return pendingConnectivityRecovery && deletion.currentAccount() == account
    }

    // Returns the proofs only after local proofs pass, every segment key parses into a DeviceFile,
    // remote statuses are fetched and Mr20AutomaticDeletionGate.archived accepts them.
    private suspend fun verifiedProofs(
        entry: Mr20SessionStore.Entry,
        card: CardVo,
        account: DeviceDeletionAccount,
    ): List<DeviceImportProof>? {
        val proofs = localProofs(entry, account) ?: return null
        val files = entry.request?.segments?.map { segment ->
            val parts = DeviceFileKeyParts.parse(segment.deviceFileKey) ?: return null
            DeviceFileSyncManager.DeviceFile(parts.dir, segment.fileName, segment.durationSec, size = segment.fileSize)
        } ?: return null
        val statuses = DeviceFileRemoteStatusRepository.fetchStatuses(entry.mac, files, true)
        if (!Mr20AutomaticDeletionGate.archived(entry, card, account, statuses)) return null
        // fetchStatuses suspends, so the account and preference are checked again before the
        // proofs are handed out.
        if (deletion.currentAccount() != account || !preferenceAllowed(entry.mac)) return null
        return proofs
    }
}
