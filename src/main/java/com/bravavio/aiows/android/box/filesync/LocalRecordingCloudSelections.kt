/*
 * Decides whether a local recording row, alone or with the other parts of its recording session,
 * may go to the cloud, and freezes the rows and manifest to upload. build runs
 * prepareLocalRecordingCloud on the IO dispatcher and keeps only a Ready result. prepare first
 * checks the row against the current rows. It then returns either a one-row selection, or, for
 * device type 3 sessions, a selection built from the stored session request with each segment
 * marked uploaded or missing. The remaining functions compare current or proposed values with
 * frozen ones, and canResumeFromState decides whether a remote state lets a row continue.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.CloudRecordingAudioFailure
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds and checks the frozen selection of local recording parts for cloud upload. */
internal object LocalRecordingCloudSelections {
    /** The frozen selection for [source] under [token], or null when preparation blocked it. */
    suspend fun build(
        activity: Activity,
        source: CardFileInfoEntity,
        token: AccountEpochToken,
    ): LocalRecordingCloudSelection? {
        // The preparation runs on the IO dispatcher; any result other than Ready becomes null, so
        // callers of build cannot tell which block reason applied.
        val prepared = withContext(Dispatchers.IO) { prepareLocalRecordingCloud(activity, source, token) }
        return (prepared as? LocalRecordingCloudPreparation.Ready)?.selection
    }

    /** Selects the cloud parts for one local recording row, or the reason it is blocked. */
    fun prepare(
        source: CardFileInfoEntity,
        rows: List<CardFileInfoEntity>,
        session: Mr20SessionStore.Entry?,
        knownSessionSource: Boolean = false,
        availableLocalKeys: Set<String>? = null,
        noAudioProofIds: Map<String, String> = emptyMap(),
    ): LocalRecordingCloudPreparation {
        fun blocked(reason: LocalRecordingCloudSelectionBlock) =
            LocalRecordingCloudPreparation.Blocked(reason)
        // Without an owner fingerprint no ownership check is possible, so the row is reported as
        // IDENTITY_CHANGED.
        val owner = source.ownerFingerprint
            ?: return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // singleOrNull blocks both when no row matches and when several rows share the id, so a
        // row whose identity fields changed since source was captured cannot proceed.
        val row = rows.singleOrNull {
            it.id == source.id && sameIdentity(it, source)
        } ?: return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // Only local-only rows of source device type 1 or 3 are eligible; any other row is
        // reported as IDENTITY_CHANGED.
        if (!row.isLocalOnly ||
            row.sourceDeviceType != 1 && row.sourceDeviceType != 3
        ) return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // A row with a no-audio proof has no received audio to upload.
        if (noAudioProofIds.containsKey(row.deviceFileKey))
            return blocked(LocalRecordingCloudSelectionBlock.NO_RECEIVED_AUDIO)
        // For a type 3 row with a session entry, the owner and MAC must match (MAC ignoring case).
        // The session key parsed from recordingId, or fileName when that is null, must equal the
        // session's key.
        if (row.sourceDeviceType == 3 && session != null) {
            if (session.owner != owner || !session.mac.equals(row.deviceMac, true))
                return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
            if (session.sessionKey != Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey)
                return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        }
        // Type 1 rows and legacy sessions are uploaded alone, as a one-row selection holding a
        // copy of the row.
        if (row.sourceDeviceType == 1 ||
            session?.legacy == true
        ) {
            return LocalRecordingCloudPreparation.Ready(
                LocalRecordingCloudSelection(listOf(row.copy())))
        }
        if (session == null) {
            // Without a session, a known session source means the import is incomplete.
            if (knownSessionSource)
                return blocked(LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT)
            return LocalRecordingCloudPreparation.Ready(LocalRecordingCloudSelection(
                listOf(row.copy()), null, true))
        }
        // A type 3 row whose name does not parse as a session file cannot be tied to the session.
        val file = Mr20SessionFile.parse(row.recordingId ?: row.fileName)
            ?: return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // The session must have ended, with both a stop time and a stop file recorded.
        if (session.stoppedAt == null || session.stoppedFile == null)
            return blocked(LocalRecordingCloudSelectionBlock.SESSION_NOT_ENDED)
        val original = session.request ?: return blocked(
            LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT)
        // The stopped file's sequence is the last segment index, so a complete request holds
        // sequence + 1 segments. For example, stopped sequence 4 requires 5 segments.
        val stopped = Mr20SessionFile.parse(session.stoppedFile)
        if (stopped?.sessionKey != file.sessionKey ||
            original.segments.size != stopped.sequence + 1)
            return blocked(LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT)
        val mac = row.deviceMac ?: return blocked(
            LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // Rebuilding the manifest from the MAC, rtc and segments must reproduce the stored request
        // exactly, so a stored request that no longer matches its own inputs is rejected.
        if (session.owner != owner || !session.mac.equals(mac, true) ||
            session.sessionKey != file.sessionKey ||
            original.sessionKey != file.sessionKey ||
            !original.deviceMac.equals(mac, true) ||
            Mr20SessionManifest.build(mac, original.rtc, original.segments) != original)
            return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // Every no-audio proof key must name a segment of this session.
        if (!original.segments.mapTo(mutableSetOf()) { it.deviceFileKey }
                .containsAll(noAudioProofIds.keys))
            return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        if (noAudioProofIds.values.any { it.isBlank() })
            return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // Each proof key must belong to exactly one row of this owner, and that row must be
        // local-only.
        if (noAudioProofIds.keys.any { key ->
                val candidate = rows.singleOrNull {
                    it.deviceFileKey == key && it.ownerFingerprint == owner }
                candidate?.isLocalOnly != true
            })
            return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
        // The return inside this lambda leaves prepare itself. Two rows for one segment block
        // everything, while a segment with no row is dropped and later marked missing.
        val selected = original.segments.mapNotNull { segment ->
            val matches = rows.filter {
                it.deviceFileKey == segment.deviceFileKey && it.ownerFingerprint == owner
            }
            if (matches.size > 1)
                return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
            val candidate = matches.singleOrNull() ?: return@mapNotNull null
            // A matching row must be type 3, have the same MAC and session key, and be either
            // local-only or cloud-pipeline eligible for the owner.
            if (candidate.sourceDeviceType != 3 ||
                !candidate.deviceMac.equals(mac, true) ||
                Mr20SessionFile.parse(candidate.recordingId ?: candidate.fileName)?.sessionKey
                    != file.sessionKey ||
                (!candidate.isLocalOnly && !candidate.isCloudPipelineEligibleForOwner(owner)))
                return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
            // Parts with a no-audio proof or without available local audio are left out.
            if (noAudioProofIds.containsKey(segment.deviceFileKey))
                return@mapNotNull null
            if (candidate.isLocalOnly && availableLocalKeys != null &&
                segment.deviceFileKey !in availableLocalKeys)
                return@mapNotNull null
            candidate.copy()
        }
        // Rebuild the manifest: selected parts uploaded, other parts without a no-audio proof missing.
        if (selected.any { it.id == row.id }) {
            val selectedKeys = selected.mapNotNullTo(mutableSetOf()) { it.deviceFileKey }
            // This counts segments that are neither selected nor proven silent. For example, 5
            // segments with 3 selected and 1 proof give 1.
            val phantom = original.segments.count {
                it.deviceFileKey !in selectedKeys &&
                    !noAudioProofIds.containsKey(it.deviceFileKey)
            }
            // Selected segments become uploaded and proven-silent segments stay unchanged. Every
            // other segment becomes missing with reason not_imported.
            val manifest = original.copy(segments = original.segments.map { segment ->
                when {
                    segment.deviceFileKey in selectedKeys ->
                        segment.copy(
                            state = "uploaded",
                            missingReason = null,
                        )
                    noAudioProofIds.containsKey(segment.deviceFileKey) -> segment
                    else -> segment.copy(
                        state = "missing",
                        missingReason = "not_imported",
                    )
                }
            })
            // This is true when marking changed any segment's state or missing reason from the
            // stored request.
            val tombstoneRepair = manifest != original
            // A gap or changed manifest is refused once the session has a result, submission
            // environment or error code. It is also refused if any selected or owner session row
            // is not local-only, or if the manifest changed for a known session source.
            if ((phantom > 0 || tombstoneRepair) &&
                (session.result != null ||
                    session.submissionEnvironment != null ||
                    session.errorCode != null ||
                    selected.any { !it.isLocalOnly } ||
                    rows.any { candidate ->
                        candidate.ownerFingerprint == owner &&
                            original.segments
                                .map { it.deviceFileKey }.contains(candidate.deviceFileKey) &&
                            !candidate.isLocalOnly
                    } || tombstoneRepair && knownSessionSource))
                return blocked(LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED)
            // Each unselected segment key maps to a copy of its single owner row, or to null when
            // there is no row or there are several.
            val hiddenMissingRows = original.segments
                .filter { it.deviceFileKey !in selectedKeys }
                .associate { segment ->
                    segment.deviceFileKey to rows.singleOrNull {
                        it.ownerFingerprint == owner && it.deviceFileKey == segment.deviceFileKey
                    }?.copy()
                }
            // The stored request is kept beside the rebuilt manifest, together with the missing
            // count, excluded rows and proofs.
            return LocalRecordingCloudPreparation.Ready(LocalRecordingCloudSelection(
                rows = selected,
                manifest = manifest,
                expectedManifest = original,
                missingPartCount = phantom,
                excludedRows = hiddenMissingRows,
                noAudioProofIds = noAudioProofIds,
            ))
        }
        return blocked(LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT)
    }

    /** Whether proposed only marks the original segments uploaded or missing, with at least one uploaded. */
    fun samePhysicalParts(
        original: RecordingSessionRequest,
        proposed: RecordingSessionRequest,
    ): Boolean {
        // Copying the original with the proposed segments must give the proposal, so every
        // non-segment field must be unchanged. The segment counts must also match.
        if (original.copy(segments = proposed.segments) != proposed ||
            original.segments.size != proposed.segments.size)
            return false
        // Each segment may only change its state to uploaded or missing and its missing reason.
        original.segments.zip(proposed.segments).forEach { (segment, target) ->
            if (target.state !in setOf(
                    "uploaded",
                    "missing",
                ) ||
                segment.copy(state = target.state, missingReason = target.missingReason) != target
            ) return false
        }
        // An all-missing proposal is rejected; at least one segment must be uploaded.
        return proposed.segments.any { it.state == "uploaded" }
    }

    /**
     * Only the card id, object key, release request and source error code are compared; all other
     * fields may differ.
     */
    fun sameCloudAudit(current: CardFileInfoEntity, frozen: CardFileInfoEntity): Boolean =
        current.cardId == frozen.cardId &&
            current.objectKey == frozen.objectKey &&
            current.cloudReleaseRequested == frozen.cloudReleaseRequested &&
            current.recordingSourceErrorCode == frozen.recordingSourceErrorCode

    fun canResumeFromState(
        row: CardFileInfoEntity,
        state: DeviceFileRemoteState?,
        audio: CloudRecordingAudioResult? = null,
    ): Boolean {
        // With no remote state there is nothing to resume from.
        if (state == null) return false
        return if (!state.cardId.isNullOrBlank()) {
            // With a server card id, only a FAILED state without audio for the same card can resume.
            val sameOwnedProof = run {
                val sourceOwner = row.cardId
                if (sourceOwner.isNullOrBlank()) true else row.cardId == state.cardId
            }
            // Example: a FAILED state whose audio result is Unavailable with NO_AUDIO resumes,
            // provided the card ids agree.
            val resolvedFromNoAudio =
                state.status == DeviceFileRemoteStatus.FAILED &&
                    audio is CloudRecordingAudioResult.Unavailable &&
                    audio.reason == CloudRecordingAudioFailure.NO_AUDIO
            sameOwnedProof && resolvedFromNoAudio
        } else {
            // Without a server card id, only a row without a card id can resume.
            val untouchedRow = row.cardId.isNullOrBlank()
            // The row must have no card id, and the status must be one of the four listed; any
            // other status refuses.
            untouchedRow &&
                state.status in setOf(
                    DeviceFileRemoteStatus.NOT_FOUND,
                    DeviceFileRemoteStatus.PREPARED,
                    DeviceFileRemoteStatus.UPLOADED,
                    DeviceFileRemoteStatus.FAILED,
                )
        }
    }

    /**
     * Compares eight identity fields exactly. MAC is compared here with case, unlike the
     * case-insensitive MAC checks in prepare.
     */
    fun sameIdentity(
        current: CardFileInfoEntity,
        frozen: CardFileInfoEntity,
    ): Boolean =
        current.id == frozen.id &&
            current.ownerFingerprint == frozen.ownerFingerprint &&
            current.sourceDeviceType == frozen.sourceDeviceType &&
            current.deviceFileKey == frozen.deviceFileKey &&
            current.deviceMac == frozen.deviceMac &&
            current.deviceDir == frozen.deviceDir &&
            current.fileName == frozen.fileName &&
            current.audioFilePath == frozen.audioFilePath
}
