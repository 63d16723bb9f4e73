/*
 * Merges two ledger rows that describe the same card file, and picks one master row when several
 * rows compete for it. Two guards in mergeForLedgerUpsert keep the existing row unchanged.
 * Otherwise it returns a copy of the existing row in which non-blank incoming values mostly win.
 * phaseRank groups status codes into four ordered phases. Both mergeStatus and chooseMaster rely
 * on it, so changing the grouping changes how merges and master selection resolve.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

object CardFileInfoMergePolicy {

    /**
     * Runs the two guards first, then rebuilds identity, then copies fields. Each string field
     * uses nonBlankOr, so a null or blank incoming value never erases stored data.
     */
    fun mergeForLedgerUpsert(existing: CardFileInfoEntity, incoming: CardFileInfoEntity): CardFileInfoEntity {
        // A row bound to a different card without audio must not overwrite the existing ledger entry
        if (!incoming.cardId.isNullOrBlank() && incoming.cardId != existing.cardId &&
            incoming.audioFilePath.isNullOrBlank() &&
            (!existing.cardId.isNullOrBlank() || existing.status == 12)
        ) return existing
        // A "no audio" failure must not downgrade a row that already has content for the same file
        if (incoming.status == 2 &&
            incoming.failureReason == "recording_no_audio" &&
            BoxFileIdentity.sameStrongFile(existing, incoming) &&
            (!existing.audioFilePath.isNullOrBlank() ||
                !existing.cardId.isNullOrBlank() ||
                !existing.objectKey.isNullOrBlank())
        ) return existing
        // Each identity part comes from incoming, then existing, and only then is derived from the
        // file names.
        val existingIdentity = BoxFileIdentity.fromEntity(existing)
        val incomingIdentity = BoxFileIdentity.fromEntity(incoming)
        val recordingId = incomingIdentity.recordingId ?: existingIdentity.recordingId
            ?: BoxFileIdentity.recordingId(incoming.fileName)
            ?: BoxFileIdentity.recordingId(existing.fileName)
        val mac = incomingIdentity.deviceMac ?: existingIdentity.deviceMac
        val dir = incomingIdentity.deviceDir ?: existingIdentity.deviceDir
        // If neither row has a key, one is built from the merged mac, dir and recording id, which
        // may still be null.
        val deviceFileKey = incomingIdentity.deviceFileKey ?: existingIdentity.deviceFileKey
            ?: BoxFileIdentity.deviceFileKey(mac, dir, recordingId)
        // The exceptions to incoming-wins are these. cloudReleaseRequested is always kept from
        // existing. recordingSourceErrorCode, sourceDeviceType and ownerFingerprint prefer
        // existing, and the last two accept incoming only for local-only rows.
        // cloudPipelineReleased becomes false if either row is local-only.
        return existing.copy(
            fileName = canonicalFileName(existing.fileName, incoming.fileName),
            status = mergeStatus(existing.status, incoming.status),
            deviceFileKey = deviceFileKey,
            deviceMac = mac,
            deviceDir = dir,
            recordingId = recordingId,
            duration = if (incoming.duration > 0) incoming.duration else existing.duration,
            measuredDurationMs = incoming.measuredDurationMs ?: existing.measuredDurationMs,
            cardId = nonBlankOr(incoming.cardId, existing.cardId),
            uploadUrl = nonBlankOr(incoming.uploadUrl, existing.uploadUrl),
            objectKey = nonBlankOr(incoming.objectKey, existing.objectKey),
            sessionId = nonBlankOr(incoming.sessionId, existing.sessionId),
            title = nonBlankOr(incoming.title, existing.title),
            createdAt = mergeCreatedAt(existing.createdAt, incoming.createdAt),
            audioFilePath = nonBlankOr(incoming.audioFilePath, existing.audioFilePath),
            transcriptFilePath = nonBlankOr(incoming.transcriptFilePath, existing.transcriptFilePath),
            lastFlushAt = incoming.lastFlushAt ?: existing.lastFlushAt,
            cloudPipelineReleased = !incoming.isLocalOnly && !existing.isLocalOnly &&
                    (existing.cloudPipelineReleased || incoming.cloudPipelineReleased),
            cloudReleaseRequested = existing.cloudReleaseRequested,
            failureReason = nonBlankOr(incoming.failureReason, existing.failureReason),
            lastErrorAt = incoming.lastErrorAt ?: existing.lastErrorAt,
            recordingSourceErrorCode = existing.recordingSourceErrorCode ?: incoming.recordingSourceErrorCode,
            sourceDeviceType = existing.sourceDeviceType ?: incoming.sourceDeviceType.takeIf { incoming.isLocalOnly },
            ownerFingerprint = existing.ownerFingerprint ?: incoming.ownerFingerprint.takeIf { incoming.isLocalOnly },
            importProcessing = when {
                // A local-only incoming row overrides any stored importProcessing value.
                incoming.isLocalOnly -> "LOCAL_ONLY"
                else -> existing.importProcessing ?: incoming.importProcessing
            }
        )
    }

    // Prefers rows with a card, a later phase, an object key, local audio, then the earliest creation time
    fun chooseMaster(rows: List<CardFileInfoEntity>): CardFileInfoEntity? = rows.maxWithOrNull(
        compareBy<CardFileInfoEntity> { row -> if (!row.cardId.isNullOrBlank()) 1 else 0 }
            .thenBy { phaseRank(it.status) }
            .thenBy { if (!it.objectKey.isNullOrBlank()) 1 else 0 }
            .thenBy { if (!it.audioFilePath.isNullOrBlank()) 1 else 0 }
            .thenByDescending { if (it.createdAt > 0L) it.createdAt else Long.MAX_VALUE }
    )

    /**
     * Statuses outside 0–12 rank 0, the same as 0–2. For example, 12 ranks 3 and 5 ranks 1.
     */
    fun phaseRank(status: Int): Int = when (status) {
        0, 1, 2 -> 0
        3, 4, 5 -> 1
        6, 7, 8, 9 -> 2
        10, 11, 12 -> 3
        else -> 0
    }

    /**
     * Ties go to incoming, so status can move backward within a phase. With existing 5 and
     * incoming 3, both rank 1 and the result is 3. With existing 7 and incoming 4, rank 1 is below
     * rank 2, so 7 stays.
     */
    private fun mergeStatus(existing: Int, incoming: Int): Int =
        if (phaseRank(incoming) >= phaseRank(existing)) incoming else existing

    /**
     * Non-positive values count as unset. Given 0 and 500 the result is 500, and given 300 and 500
     * it is 300.
     */
    private fun mergeCreatedAt(existing: Long, incoming: Long): Long = when {
        existing <= 0L -> incoming
        incoming <= 0L -> existing
        else -> minOf(existing, incoming)
    }

    /**
     * A name that equals its own recording id wins, checking incoming first. If both names yield
     * the same id, the bare id is used. Otherwise a non-blank incoming name replaces existing.
     */
    private fun canonicalFileName(existing: String, incoming: String): String {
        val existingId = BoxFileIdentity.recordingId(existing)
        val incomingId = BoxFileIdentity.recordingId(incoming)
        return when {
            incomingId != null && incoming == incomingId -> incoming
            existingId != null && existing == existingId -> existing
            incomingId != null && incomingId == existingId -> incomingId
            incoming.isNotBlank() -> incoming
            else -> existing
        }
    }

    /**
     * If both values are blank, the fallback is still returned as is.
     */
    private fun nonBlankOr(value: String?, fallback: String?): String? =
        if (value.isNullOrBlank()) fallback else value
}
