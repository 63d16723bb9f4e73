/*
 * Defines the data-access contract for card file ledger rows. Default methods layer merge,
 * identity and authorization rules over abstract queries and single-row writes. Most guarded write
 * paths re-read the stored row and compare it with a caller-supplied expected snapshot. They then
 * run their writes inside a caller-supplied commitIfCurrent block and return null, false or 0 when
 * a check or the commit fails. Ledger upserts derive a device identity through BoxFileIdentity,
 * find an existing row by that key or by recording id, and either merge through
 * CardFileInfoMergePolicy or insert.
 */
package com.bravavio.aiows.android.db.dao

import com.bravavio.aiows.android.box.filesync.BoxFileIdentity
import com.bravavio.aiows.android.box.filesync.CardFileInfoMergePolicy
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudSelections
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.CancellationException

interface CardFileInfoEntityDao {

    suspend fun queryAll(): List<CardFileInfoEntity>

    suspend fun queryById(id: Long): CardFileInfoEntity?

    fun queryByIdForAuthorization(id: Long): CardFileInfoEntity?

    suspend fun clearQuotaWallForCard(
        cardId: String,
        quotaStatus: Int = 9,
        boundStatus: Int = 10,
    ): Int

    suspend fun queryRequestedCloudReleases(
        sourceDeviceType: Int,
        ownerFingerprint: String,
    ): List<CardFileInfoEntity>

    fun countCloudBlockedDeviceFiles(
        owner: String,
        keys: List<String>,
    ): Int

    suspend fun releaseImportedRecordingToCloud(
        deviceFileKey: String,
        sourceDeviceType: Int,
        ownerFingerprint: String,
    ): Int

    suspend fun queryByFileName(fileName: String): CardFileInfoEntity?

    suspend fun queryAllByFileName(fileName: String): List<CardFileInfoEntity>

    suspend fun queryUploadedByCardId(cardId: String): CardFileInfoEntity?

    suspend fun queryBySessionId(sessionId: String): CardFileInfoEntity?

    suspend fun queryByDeviceFileKey(deviceFileKey: String): CardFileInfoEntity?

    suspend fun queryByRecordingId(recordingId: String): List<CardFileInfoEntity>

    suspend fun querySourceEvidenceForCard(cardId: String): List<CardFileInfoEntity>

    suspend fun queryDeviceSourcesForCards(cardIds: List<String>, owner: String): List<CardFileInfoEntity>

    suspend fun insertNew(cardFileInfoEntity: CardFileInfoEntity): Long

    suspend fun updateExisting(cardFileInfoEntity: CardFileInfoEntity)

    suspend fun insert(cardFileInfoEntity: CardFileInfoEntity): Long

    /**
     * Delegates to updateCloudCallback, so a plain update never overwrites the fields that method
     * protects. When no row has entity.id, nothing is written and the null result is dropped.
     */
    suspend fun update(cardFileInfoEntity: CardFileInfoEntity) {
        updateCloudCallback(cardFileInfoEntity)
    }

    suspend fun updateLastFlushAt(sessionId: String, ts: Long)

    suspend fun updatePromoted(sessionId: String, cardId: String)

    suspend fun markRecordingSourceRejected(cardId: String, code: String)

    /**
     * Applies an incoming entity onto the stored row. Device identity, owner, import and release
     * flags, audio path, creation time and approval always come from the stored row. Duration,
     * transcript path and lastFlushAt come from the stored row only when it is local-only. Status
     * and failure fields take incoming values only when the stored row permits cloud processing.
     * Returns null without writing when entity.id has no row.
     */
    suspend fun updateCloudCallback(entity: CardFileInfoEntity): CardFileInfoEntity? {
        val current = queryById(entity.id) ?: return null
        // A stored terminal source error code outranks any incoming one. A stored
        // measuredDurationMs wins over the incoming one. A null or blank incoming cardId or
        // objectKey falls back to the stored value.
        val updated = entity.copy(
            importProcessing = current.importProcessing,
            cloudPipelineReleased = current.cloudPipelineReleased,
            cloudReleaseRequested = current.cloudReleaseRequested,
            ownerFingerprint = current.ownerFingerprint,
            sourceDeviceType = current.sourceDeviceType,
            deviceFileKey = current.deviceFileKey, deviceMac = current.deviceMac,
            deviceDir = current.deviceDir, recordingId = current.recordingId,
            duration = if (current.isLocalOnly) current.duration else entity.duration,
            measuredDurationMs = current.measuredDurationMs ?: entity.measuredDurationMs,
            automaticTranscriptionApproved = current.automaticTranscriptionApproved,
            audioFilePath = current.audioFilePath,
            transcriptFilePath = if (current.isLocalOnly) current.transcriptFilePath else entity.transcriptFilePath,
            lastFlushAt = if (current.isLocalOnly) current.lastFlushAt else entity.lastFlushAt,
            createdAt = current.createdAt,
            status = if (current.permitsCloudProcessing) entity.status else current.status,
            failureReason = if (current.permitsCloudProcessing) entity.failureReason else current.failureReason,
            lastErrorAt = if (current.permitsCloudProcessing) entity.lastErrorAt else current.lastErrorAt,
            recordingSourceErrorCode = current.recordingSourceErrorCode
                ?.takeIf(RecordingSourceFailure::isTerminal)
                ?: entity.recordingSourceErrorCode ?: current.recordingSourceErrorCode,
            cardId = entity.cardId?.takeIf { it.isNotBlank() } ?: current.cardId,
            objectKey = entity.objectKey?.takeIf { it.isNotBlank() } ?: current.objectKey,
        )
        updateExisting(updated)
        return updated
    }

    /**
     * Collapses two or more rows describing the same box file for one owner into one surviving row
     * and deletes the others. Returns null without writing when the owner is blank, or when ids
     * are non-positive or repeated. It also returns null when any row no longer matches the shared
     * source, owner and device type, or when the key is held by a row outside this set.
     */
    fun coalesceLocalBoxRows(
        expected: List<CardFileInfoEntity>,
        owner: String,
        commitIfCurrent: (() -> Unit) -> Boolean,
    ): LocalBoxLedgerCoalesced? {
        if (owner.isBlank() || expected.size < 2 || expected.any { it.id <= 0L }) return null
        if (expected.map { it.id }.distinct().size != expected.size) return null
        // The key derived from the first row is the target that every expected row and every fresh
        // snapshot must also derive.
        val key = BoxFileIdentity.fromEntity(expected.first()).deviceFileKey ?: return null
        if (!expected.all { coalesceLocalBoxRowsSameSource(key, owner, it) }) return null
        // Each row is re-read, and one missing row returns null from the whole method through the
        // non-local return inside map.
        val snapshots = expected.map { queryByIdForAuthorization(it.id) ?: return null }
        if (!snapshots.zip(expected).all { (current, expectedRow) ->
                coalesceLocalBoxRowsSameSource(key, owner, current) &&
                    current.ownerFingerprint == expectedRow.ownerFingerprint &&
                    current.sourceDeviceType == expectedRow.sourceDeviceType
            }
        ) return null
        // The survivor is given this key below, so a key already held by a row outside the set
        // refuses the merge.
        val keyOwner = queryIdByDeviceFileKeyForAuthorization(key)
        if (keyOwner != null && snapshots.none { it.id == keyOwner }) return null
        // The row already holding the key survives; otherwise chooseMaster picks one, and a null
        // pick aborts.
        val master = snapshots.firstOrNull { it.deviceFileKey == key }
            ?: CardFileInfoMergePolicy.chooseMaster(snapshots) ?: return null
        val sources = snapshots.filter { it.id != master.id }
        // Every other snapshot is folded into the master in list order, each through
        // mergeForLedgerUpsert.
        var merged = sources.fold(master) { row, source ->
            CardFileInfoMergePolicy.mergeForLedgerUpsert(row, source)
        }
        // A local-only row among the sources decides the local state of the surviving row.
        CardFileInfoMergePolicy.chooseMaster(snapshots.filter { it.isLocalOnly })?.let { binding ->
            val audioOwner = CardFileInfoMergePolicy.chooseMaster(
                snapshots.filter { it.isLocalOnly && !it.audioFilePath.isNullOrBlank() },
            )
            // Audio, transcript, flush time and duration come from a local-only row that has an
            // audio path, and a duration of 0 keeps the merged duration. cloudPipelineReleased is
            // forced to false.
            merged = merged.copy(
                status = binding.status,
                cloudPipelineReleased = false,
                cloudReleaseRequested = binding.cloudReleaseRequested,
                sourceDeviceType = binding.sourceDeviceType ?: merged.sourceDeviceType,
                ownerFingerprint = binding.ownerFingerprint ?: merged.ownerFingerprint,
                importProcessing = "LOCAL_ONLY",
                duration = audioOwner?.duration?.takeIf { it > 0 } ?: merged.duration,
                audioFilePath = audioOwner?.audioFilePath ?: merged.audioFilePath,
                transcriptFilePath = audioOwner?.transcriptFilePath ?: merged.transcriptFilePath,
                lastFlushAt = audioOwner?.lastFlushAt ?: merged.lastFlushAt,
                failureReason = binding.failureReason, lastErrorAt = binding.lastErrorAt,
            )
        }
        // The key is set after the fold and the local override so neither can leave the survivor
        // with a different key.
        merged = merged.copy(deviceFileKey = key)
        var result: LocalBoxLedgerCoalesced? = null
        // Inside the block, check throws unless exactly one row is updated and every obsolete id
        // is deleted.
        val committed = commitIfCurrent {
            check(updateLocalCoalescedRow(merged) == 1)
            val obsoleteIds = sources.map { it.id }
            check(deleteLocalCoalescedRows(obsoleteIds) == obsoleteIds.size)
            result = LocalBoxLedgerCoalesced(merged, obsoleteIds)
        }
        // result is assigned only at the end of the block. A non-null result with committed false
        // therefore means the writes ran but the commit was rejected, which throws here.
        check(committed || result == null) { "local merge rejected after mutation" }
        return result
    }

    /**
     * A row matches when it has no session id and its stored identity yields key. Any key rebuilt
     * from mac, dir and recordingId (or fileName when recordingId is null) must also equal key.
     * The row must have no owner or the given owner.
     */
    private fun coalesceLocalBoxRowsSameSource(
        key: String,
        owner: String,
        row: CardFileInfoEntity,
    ): Boolean {
        val derivedKey = BoxFileIdentity.deviceFileKey(
            row.deviceMac,
            row.deviceDir,
            row.recordingId ?: row.fileName,
        )
        return row.sessionId.isNullOrBlank() &&
            BoxFileIdentity.fromEntity(row).deviceFileKey == key &&
            (derivedKey == null || derivedKey == key) &&
            (row.ownerFingerprint.isNullOrBlank() || row.ownerFingerprint == owner)
    }

    fun updateLocalCoalescedRow(entity: CardFileInfoEntity): Int

    fun deleteLocalCoalescedRows(ids: List<Long>): Int

    fun queryIdByDeviceFileKeyForAuthorization(key: String): Long?

    fun fillMissingLegacyDeviceFileKey(
        expected: CardFileInfoEntity,
        recoveredKey: String,
        commitIfCurrent: (() -> Unit) -> Boolean,
    ): CardFileInfoEntity? {
        // Refuses when file name, owner or device type changed since expected was read, or when
        // either the stored or the expected key is set and differs from recoveredKey.
        val current = queryByIdForAuthorization(expected.id) ?: return null
        if (
            current.fileName != expected.fileName ||
            current.ownerFingerprint != expected.ownerFingerprint ||
            current.sourceDeviceType != expected.sourceDeviceType ||
            (!current.deviceFileKey.isNullOrBlank() && current.deviceFileKey != recoveredKey) ||
            (!expected.deviceFileKey.isNullOrBlank() && expected.deviceFileKey != recoveredKey)
        ) return null
        val ownerId = queryIdByDeviceFileKeyForAuthorization(recoveredKey)
        if (ownerId != null && ownerId != current.id) {
            // The recovered key already belongs to another row.
            var result: CardFileInfoEntity? = null
            val committed = commitIfCurrent {
                // An existing terminal source error code is kept as the conflict reason; otherwise
                // recording_source_conflict is recorded.
                val reason = current.recordingSourceErrorCode
                    ?.takeIf { RecordingSourceFailure.isTerminal(it) }
                    ?: "recording_source_conflict"
                check(markLegacyDeviceIdentityConflict(current.id, reason) == 1)
                result = queryByIdForAuthorization(current.id)
            }
            // Null when the commit block did not run or was not committed, or the row disappeared.
            return result.takeIf { committed }
        }
        // Expected key layout: mac/dir/recordingId.
        val parts = recoveredKey.split('/', limit = 3)
        // Every key part must agree with what the row already holds: mac ignoring case, dir
        // exactly, and the recording id normalized by BoxFileIdentity.recordingId from both
        // fileName and recordingId. With limit 3, a key of a/b/c/d splits into a, b and c/d.
        if (
            parts.size != 3 ||
            parts.any { it.isBlank() } ||
            (!current.deviceMac.isNullOrBlank() && !current.deviceMac.equals(parts[0], true)) ||
            (!current.deviceDir.isNullOrBlank() && current.deviceDir != parts[1]) ||
            BoxFileIdentity.recordingId(current.fileName) != parts[2] ||
            (
                !current.recordingId.isNullOrBlank() &&
                    BoxFileIdentity.recordingId(current.recordingId) != parts[2]
                )
        ) return null
        var result: CardFileInfoEntity? = null
        val committed = commitIfCurrent {
            // A row that already holds recoveredKey, as allowed above, gets no write but is still
            // re-read and returned on commit.
            if (current.deviceFileKey.isNullOrBlank()) {
                check(fillLegacyDeviceFileKeyIfMissing(current.id, recoveredKey) == 1)
            }
            result = queryByIdForAuthorization(current.id)
        }
        return result.takeIf { committed }
    }

    fun markLegacyDeviceIdentityConflict(
        id: Long,
        code: String,
    ): Int

    fun fillLegacyDeviceFileKeyIfMissing(
        id: Long,
        key: String,
    ): Int

    /**
     * Places a hold only when the stored row equals expected and still permits cloud processing.
     * The row must also have no object key or card id and not yet be approved. Returns true only
     * when the commit succeeds and exactly one row is updated.
     */
    fun holdAutomaticTranscription(
        expected: CardFileInfoEntity,
        reason: String,
        commitIfCurrent: (() -> Unit) -> Boolean,
    ): Boolean {
        // require throws IllegalArgumentException for a reason that RecordingPrecheckPolicy does
        // not treat as a hold.
        require(RecordingPrecheckPolicy.isHold(reason))
        val current = queryByIdForAuthorization(expected.id) ?: return false
        if (
            current != expected || !current.permitsCloudProcessing ||
            !current.objectKey.isNullOrBlank() ||
            !current.cardId.isNullOrBlank() || current.automaticTranscriptionApproved
        ) return false
        var updated = 0
        return commitIfCurrent { updated = holdAutomaticTranscriptionRow(current.id, reason) } &&
            updated == 1
    }

    fun holdAutomaticTranscriptionRow(id: Long, reason: String): Int

    /**
     * Returns the number of local-only rows authorized, or 0 when validation fails or the commit
     * is rejected. Individual import accepts exactly one row with sourceDeviceType 3. The default
     * commitIfCurrent runs the block directly and reports success.
     */
    fun authorizeLocalRecordingCloudSelection(
        owner: String,
        frozen: List<CardFileInfoEntity>,
        individualImport: Boolean = false,
        commitIfCurrent: (() -> Unit) -> Boolean = { it(); true },
    ): Int {
        if (
            (individualImport && (frozen.size != 1 || frozen.single().sourceDeviceType != 3)) ||
            frozen.isEmpty() || frozen.map { it.id }.distinct().size != frozen.size
        ) return 0
        // Each row must still exist, belong to owner and keep the identity of its frozen copy. It
        // must be either local-only with an unchanged cloud audit, or already eligible for the
        // owner's cloud pipeline. One failing row returns 0 before any write.
        val current = frozen.map { source ->
            queryByIdForAuthorization(source.id)
                ?.takeIf {
                    it.ownerFingerprint == owner &&
                        LocalRecordingCloudSelections.sameIdentity(it, source) &&
                        (!it.isLocalOnly || LocalRecordingCloudSelections.sameCloudAudit(it, source)) &&
                        (it.isLocalOnly || it.isCloudPipelineEligibleForOwner(owner))
                }
                ?: return 0
        }
        var authorized = 0
        val committed = commitIfCurrent {
            // Only local-only rows are written, so eligible rows are validated but not counted.
            // requireNotNull throws for a local-only row without a device file key, and check
            // throws unless exactly one row changes.
            current.filter(CardFileInfoEntity::isLocalOnly).forEach { row ->
                val changed = if (individualImport) {
                    authorizeIndependentLocalRecordingCloud(row.id, owner, requireNotNull(row.deviceFileKey))
                } else {
                    authorizeLocalRecordingCloud(row.id, owner, requireNotNull(row.deviceFileKey))
                }
                check(changed == 1)
                authorized++
            }
        }
        return if (committed) authorized else 0
    }

    fun authorizeIndependentLocalRecordingCloud(
        id: Long,
        owner: String,
        key: String,
    ): Int

    fun deleteSelectedLocalForAuthorization(
        id: Long,
        owner: String,
        key: String,
    ): Int

    fun authorizeLocalRecordingCloud(
        id: Long,
        owner: String,
        key: String,
    ): Int

    /**
     * Checks that the read is still current both before the ledger write and after it;
     * a retired read ends with a [CancellationException].
     */
    suspend fun upsertBoxFileLedgerForDisplay(
        info: CardFileInfoEntity,
        current: () -> Boolean,
    ): CardFileInfoEntity {
        // The checks bracket the write, but the write is not undone when the second check fails;
        // the caller only loses the returned row.
        currentCoroutineContext().ensureActive()
        if (!current()) throw CancellationException("Cold metadata read retired before writer")
        val updated = upsertBoxFileLedger(info)
        currentCoroutineContext().ensureActive()
        if (!current()) throw CancellationException("Cold metadata read retired before commit")
        return updated
    }

    /**
     * A row with a device file key is matched on that key only. Without one, rows sharing the
     * recording id and lacking a strong key are matched on card id, or on session id when
     * there is no card id.
     */
    suspend fun upsertBoxFileLedger(entity: CardFileInfoEntity): CardFileInfoEntity {
        // The candidate carries the identity normalized by BoxFileIdentity, so the stored row
        // holds those values rather than the raw entity fields.
        val identity = BoxFileIdentity.fromEntity(entity)
        val ledgerCandidate = entity.copy(
            deviceFileKey = identity.deviceFileKey,
            deviceMac = identity.deviceMac,
            deviceDir = identity.deviceDir,
            recordingId = identity.recordingId,
        )
        val deviceFileKey = identity.deviceFileKey
        // Card ids are compared after blank becomes null, so two rows without card ids match and
        // session id then decides. With no recording id either, the lookup is null and a new row
        // is inserted.
        val existing = if (deviceFileKey != null) {
            queryByDeviceFileKey(deviceFileKey)
        } else {
            val cardId = ledgerCandidate.cardId?.takeIf(String::isNotBlank)
            val sessionId = ledgerCandidate.sessionId?.takeIf(String::isNotBlank)
            identity.recordingId?.let { recordingId ->
                CardFileInfoMergePolicy.chooseMaster(
                    queryByRecordingId(recordingId).filter {
                        !BoxFileIdentity.fromEntity(it).hasStrongKey &&
                            it.cardId?.takeIf(String::isNotBlank) == cardId &&
                            (
                                cardId != null ||
                                    it.sessionId?.takeIf(String::isNotBlank) == sessionId
                                )
                    },
                )
            }
        }
        // On a match the merged row replaces the existing one. Otherwise the candidate is inserted
        // and returned with the id the insert assigned.
        return if (existing != null) {
            val merged = CardFileInfoMergePolicy.mergeForLedgerUpsert(existing, ledgerCandidate)
            updateExisting(merged)
            merged
        } else {
            val assignedId = insertNew(ledgerCandidate)
            ledgerCandidate.copy(id = assignedId)
        }
    }

    /**
     * An imported recording must have a device file key derivable from [entity]; the row
     * with that key is merged, otherwise a new row is inserted.
     */
    suspend fun upsertImportedRecordingLedger(
        entity: CardFileInfoEntity,
    ): CardFileInfoEntity {
        val identity = BoxFileIdentity.fromEntity(entity)
        val key = identity.deviceFileKey ?: throw IllegalArgumentException("imported recording requires deviceFileKey")
        val imported = entity.copy(
            deviceFileKey = key,
            deviceMac = identity.deviceMac,
            deviceDir = identity.deviceDir,
            recordingId = identity.recordingId,
        )
        // The stored row is the base and the imported entity the incoming side, the same argument
        // order upsertBoxFileLedger uses.
        val merged = queryByDeviceFileKey(key)?.let {
                CardFileInfoMergePolicy.mergeForLedgerUpsert(it, imported)
            }
        if (merged != null) {
            updateExisting(merged)
            return merged
        }
        val assignedId = insertNew(imported)
        return imported.copy(id = assignedId)
    }

    suspend fun deleteById(id: Long)

    suspend fun deleteByIds(ids: List<Long>)

    suspend fun deleteByCardId(cardId: String)

    suspend fun deleteByFileName(fileName: String)

    suspend fun deleteBySessionId(sessionId: String)

    suspend fun deleteCompleted(minStatus: Int)

    suspend fun countBoxFilesByStatus(): List<CardStatusCount>

    suspend fun countPendingBoxFiles(terminalStatus: Int): Int

    suspend fun deleteAll()

    fun observeCardFileTableChanges(): Flow<Int>
}
