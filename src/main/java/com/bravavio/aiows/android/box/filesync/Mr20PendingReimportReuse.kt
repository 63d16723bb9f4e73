/*
 * Looks up an unfinished long-recording review that already holds a verified copy of an MR20
 * device file, so an explicit redownload can reuse it instead of importing again. find walks the
 * owner's review ledger in order. It passes each entry through candidateRequest, the current
 * reimport intent and source, then asks the coordinator's persistence for a matching original
 * proof and can check received bytes against it. Account identity is captured once as an epoch
 * token and rechecked before returning. event wraps find for an import task and turns the first
 * match into an ImportedRecordingEvent.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingDeviceSource
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import java.io.File

/**
 * Finds the durable MR20 item eligible to reuse a completed explicit
 * redownload.
 */
internal object Mr20PendingReimportReuse {
    /**
     * Returns the first entry that passes every check, paired with its proof, or null when the
     * account differs or no entry matches, including an empty ledger.
     */
    suspend fun find(
        context: Context,
        owner: String,
        mac: String,
        key: String,
        sizeBytes: Long,
        durationSec: Int,
        receivedFile: File? = null
    ): Pair<LongRecordingReviewEntry, DeviceImportProof>? {
        val token = AccountEpochGates.get(context).capture(owner) ?: return null
        val coordinator = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = coordinator.currentAccount() ?: return null
        // Fingerprint and generation must both agree, so a coordinator on an older generation of
        // the same owner is rejected.
        if (account.ownerFingerprint != owner || account.generation != token.generation) return null
        for (entry in LongRecordingReviews.ledger(context).entries(owner)) {
            if (PendingReimportDiscards.declared(context, owner, entry.key)) continue
            val request = candidateRequest(entry, owner, key) ?: continue
            // With a reimport hint for this key, only entries on the same physical source as the
            // hint qualify; with no hint, this step passes every candidate.
            val intentHint = Mr20ExplicitReimports.sourceHint(context, owner, key)
            if (intentHint != null && !Mr20ReimportSelections.samePhysicalSource(
                    request,
                    intentHint.request
                )
            ) continue
            val source = source(entry, request, owner, mac, key, sizeBytes, durationSec)
                ?: continue
            // source returns null when reimportRequestId is null, so this cannot throw for an
            // entry that got this far.
            val intentId = requireNotNull(request.reimportRequestId)
            if (!Mr20ExplicitReimports.ownsCurrentIntent(context, owner, key, intentId)) continue
            // The lambda also requires the proof to belong to this intent and review, to have the
            // expected size and to verify against the current account.
            val proof = coordinator.persistence.originalProofForPath(
                owner,
                3,
                key,
                File(source.path).canonicalPath
            ) {
                Mr20ExplicitReimports.ownsProofForReview(context, owner, intentId, key, it.id) &&
                    it.copySizeBytes == sizeBytes &&
                    coordinator.verifies(it, account)
            } ?: continue
            // The received bytes must match the proof's size and digest.
            if (receivedFile != null) {
                if (!receivedFile.isFile || receivedFile.length() != sizeBytes) continue
                if (receivedFile.sha256Hex() != proof.sha256) continue
            }
            // Rechecked after the suspending lookups, so an account switch during the scan stops a
            // stale match; a failed check moves on to the next entry.
            if (!AccountEpochGates.get(context).isTokenValid(token)) continue
            return entry to proof
        }
        return null
    }

    suspend fun event(
        context: Context,
        identity: ImportTaskIdentity,
        file: ImportTaskFile
    ): ImportedRecordingEvent? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        // A task from another account epoch, or a snapshot without an owner, yields no event.
        if (snapshot.generation != identity.accountEpoch) return null
        val ownerFingerprint = snapshot.ownerFingerprint ?: return null
        val key = file.key(identity.deviceMac)
        // Without a catalog size there is nothing to compare the proof with, so reuse is not
        // tried.
        val expectedSize = file.catalogSizeBytes ?: return null
        val (_, proof) = find(
            context,
            ownerFingerprint,
            identity.deviceMac,
            key,
            expectedSize,
            file.durationSec
        ) ?: return null
        // Size and path come from the proof, so the event describes the copy already on disk.
        return ImportedRecordingEvent(
            identity,
            ImportedRecording(
                DeviceRef(identity.deviceMac, identity.deviceType),
                file.dir,
                file.name,
                file.recordingId,
                file.recordingEpochMs,
                file.durationSec,
                proof.copySizeBytes,
                proof.localPath,
                "audio/mpeg",
                proof.acceptedLoss
            )
        )
    }

    /**
     * Only after the entry checks pass and its device sources include the key is the stored
     * session request decoded.
     */
    fun candidateRequest(
        entry: LongRecordingReviewEntry,
        owner: String,
        key: String
    ): RecordingSessionRequest? {
        if (entry.owner != owner ||
            entry.completed ||
            entry.discarded ||
            entry.retired ||
            entry.cardId != null ||
            entry.deviceSources.orEmpty().none { it.deviceFileKey == key }
        ) return null
        return Gson().fromJson(
            entry.sessionRequestJson ?: return null,
            RecordingSessionRequest::class.java
        )
    }

    /**
     * Same entry checks as source, but counts segments for the key in any state and ignores size
     * and duration.
     */
    fun sameScene(
        entry: LongRecordingReviewEntry,
        request: RecordingSessionRequest,
        owner: String,
        mac: String,
        key: String
    ): Boolean {
        val parsed = Mr20SessionFile.parse(key.substringAfterLast('/')) ?: return false
        return entry.owner == owner &&
            !entry.completed &&
            !entry.discarded &&
            !entry.retired &&
            entry.cardId == null &&
            request.reimportRequestId != null &&
            request.recordingSource == 3 &&
            request.deviceMac.equals(mac, ignoreCase = true) &&
            parsed.sessionKey == request.sessionKey &&
            request.segments.count { it.deviceFileKey == key } == 1
    }

    /**
     * Stricter than candidateRequest: also needs a reimport request id, recording source 3, a
     * case-insensitive MAC match and a positive size.
     */
    fun source(
        entry: LongRecordingReviewEntry,
        request: RecordingSessionRequest,
        owner: String,
        mac: String,
        key: String,
        sizeBytes: Long,
        durationSec: Int
    ): LongRecordingDeviceSource? {
        if (entry.owner != owner ||
            entry.completed ||
            entry.discarded ||
            entry.retired ||
            entry.cardId != null ||
            request.reimportRequestId == null ||
            request.recordingSource != 3 ||
            !request.deviceMac.equals(mac, ignoreCase = true) ||
            sizeBytes <= 0
        ) return null
        val parsed = Mr20SessionFile.parse(key.substringAfterLast('/')) ?: return null
        if (parsed.sessionKey != request.sessionKey) return null
        // Zero or several uploaded segments for the key give null, as does any size or duration
        // mismatch below.
        val segment = request.segments
            .filter { it.deviceFileKey == key && it.state == "uploaded" }
            .singleOrNull() ?: return null
        if (segment.fileSize != sizeBytes || segment.durationSec != durationSec) return null
        // Null when the entry lists the key zero times or more than once among its device sources.
        return entry.deviceSources.orEmpty().singleOrNull { it.deviceFileKey == key }
    }
}
