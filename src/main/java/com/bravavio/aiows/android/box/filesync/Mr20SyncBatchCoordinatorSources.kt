/*
 * Works out, from stored sync batch records, which batch in a retry chain currently owns each
 * recording session member. It then uses that to restore uploaded sources and to decide on
 * retries, reopening and uploads. activeMembers is the core: it checks that a record list forms
 * acyclic retry chains and hands each member to the batch that last took it over.
 * resolveUnsentPartition and leaves call it first and let its IllegalArgumentException escape on
 * malformed input, while restoredSources catches that per file and marks the scan uncertain. The
 * other functions read record flags and server batch state, and compare identities with
 * Mr20SyncBatchRules.matches. The object holds no state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CancellationException

object Mr20SyncBatchCoordinatorSources {

    /**
     * One requested upload to look up: a session on a device, the device file key within it, and
     * an optional ledger row that a record's ledgerRowIds must agree with; a null or non-positive
     * row skips that check.
     */
    data class RestoreMember(
        val deviceMac: String,
        val sessionKey: String,
        val deviceFileKey: String,
        val ledgerRowId: Long? = null
    )

    /**
     * Result of restoredSources, keyed by device file key; uncertain is true when any file could
     * not be read or failed validation, so matches may be incomplete.
     */
    data class RestoreScan(
        val matches: Map<String, List<Mr20SyncBatchSource>>,
        val uncertain: Boolean,
        val unboundRows: Set<String> = emptySet(),
        val boundRows: Set<String> = emptySet()
    )

    /**
     * Finds the record that still owns member's uploaded segment physical, starting at the record
     * whose source equals anchor and following retry children of partitioned records. It returns
     * null when the anchor is missing or duplicated, when the segment is not uploaded there, when
     * a ledger row disagrees with rowId, or when the member is no longer active in the record
     * reached.
     */
    fun resolveUnsentPartition(
        records: List<Mr20SyncBatchRecord>,
        anchor: Mr20SyncBatchSource,
        member: String,
        physical: String,
        rowId: Long
    ): Mr20SyncBatchRecord? {
        var current = records.singleOrNull { record -> record.source == anchor } ?: return null
        /**
         * Also validates the whole list; malformed records throw here before any walking.
         */
        val active = activeMembers(records)
        val visited = mutableSetOf<String>()
        /**
         * The visited set ends the walk if a batch id repeats, falling through to return null.
         */
        while (visited.add(current.source.request.batchId)) {
            if (member !in current.source.request.sessionKeys) return null
            // A missing manifest or null segment list breaks out to the final null, the same as a
            // segment that is not found.
            val manifest = current.source.manifests[member] ?: break
            val position = manifest.segments?.indexOfFirst {
                it.state == "uploaded" && it.deviceFileKey == physical
            } ?: break
            if (position < 0) return null
            // The ledger row check applies only when the record carries ledgerRowIds at all.
            current.ledgerRowIds?.let { rows -> if (rows[physical] != rowId) return null }
            if (current.partitionedBeforeCreate == true) {
                if (!canPartitionBeforeCreate(current)) return null
                // singleOrNull yields null both when no child took the member and when more than
                // one did, and both cases resolve to current.
                val child = records.singleOrNull {
                    it.source.retryOfBatchId == current.source.request.batchId &&
                        member in it.source.request.sessionKeys
                }
                if (child == null) return current.takeIf { member in active.getValue(it.source.request.batchId) }
                // A child is followed only if it records the same ledger row for this file; a
                // missing or different row ends with null.
                child.ledgerRowIds?.get(physical)?.takeIf { it == rowId } ?: return null
                current = child
                continue
            }
            return current.takeIf { member in active.getValue(it.source.request.batchId) }
        }
        return null
    }

    /**
     * Turns a rejected create receipt into the stored record: only a receipt flagged
     * creationRejected that matches the record's source is accepted, otherwise null.
     */
    fun resolvedRejectedCreate(
        original: Mr20SyncBatchRecord,
        receipt: RecordingSyncBatch
    ): Mr20SyncBatchRecord? {
        if (receipt.creationRejected != true || !Mr20SyncBatchRules.matches(original.source, receipt)) return null
        // The rejected batch is kept as the server copy with blocking and the last code cleared.
        return original.copy(
            createRejectedDisabled = true,
            server = receipt,
            blocked = false,
            lastCode = null
        )
    }

    /**
     * Returns the sorted, duplicate-free session keys from requested that may be sent again in a
     * new batch.
     */
    fun retryableMembers(
        batch: RecordingSyncBatch,
        requested: Set<String>
    ): List<String> {
        if (batch.creationRejected == true || batch.state !in Mr20SyncBatchRules.batchStates) return emptyList()
        // An awaiting_upload member qualifies only when the batch is expired or cancelled, while
        // an upload_failed member qualifies in any accepted batch state; for example, in an open
        // batch, members a awaiting_upload and b upload_failed give [b].
        return batch.members
            .filter { member ->
                member.sessionKey in requested &&
                    member.state in setOf(
                        "awaiting_upload",
                        "upload_failed"
                    ) &&
                    (
                        batch.state in setOf("expired", "cancelled") ||
                            member.state == "upload_failed"
                        )
            }
            .map { it.sessionKey }
            .distinct()
            .sorted()
    }

    /**
     * Maps every batch id to the session keys it still owns: its own keys, minus discarded keys
     * for a partitioned record, minus any key taken over by a retry child.
     */
    fun activeMembers(records: List<Mr20SyncBatchRecord>): Map<String, Set<String>> {
        val byBatch = records.associateBy { it.source.request.batchId }
        // Batch ids must be unique, and each record's session keys must be unique as well.
        require(byBatch.size == records.size)
        val originals = records.associate { record ->
            val members = record.source.request.sessionKeys.toSet()
            require(members.size == record.source.request.sessionKeys.size)
            record.source.request.batchId to members
        }
        val active = records.associate { record ->
            val base = originals.getValue(record.source.request.batchId)
            record.source.request.batchId to (if (record.partitionedBeforeCreate == true) {
                base - record.discarded
            } else {
                base
            }).toMutableSet()
        }
        val successors = mutableMapOf<String, MutableSet<String>>()
        // A child must share scope, selection, device, MAC, date and time zone with its parent,
        // must hold a non-empty subset of the parent's keys with identical manifests, and must not
        // revive keys the partitioned parent discarded.
        records.forEach { child ->
            val parentId = child.source.retryOfBatchId ?: return@forEach
            val parent = byBatch[parentId]?.source
                ?: throw IllegalArgumentException("Recording batch original parent missing")
            val childMembers = originals.getValue(child.source.request.batchId)
            require(
                child.source.scope == parent.scope &&
                    child.source.selectionId == parent.selectionId &&
                    child.source.deviceId == parent.deviceId &&
                    child.source.request.deviceMac == parent.request.deviceMac &&
                    child.source.request.date == parent.request.date &&
                    child.source.request.timeZone == parent.request.timeZone &&
                    childMembers.isNotEmpty() &&
                    originals.getValue(parentId).containsAll(childMembers) &&
                    child.source.manifests.keys == childMembers &&
                    (
                        byBatch.getValue(parentId).partitionedBeforeCreate != true ||
                            childMembers.none(byBatch.getValue(parentId).discarded::contains)
                        ) &&
                    child.source.manifests.all { parent.manifests[it.key] == it.value }
            )
            val successor = successors.getOrPut(parentId) { mutableSetOf() }
            childMembers.forEach { member ->
                require(successor.add(member)) { "Recording batch member has ambiguous successors" }
                active.getValue(parentId).remove(member)
            }
        }
        // Retry chains must not loop back on themselves.
        records.forEach { record ->
            val seen = mutableSetOf<String>()
            var current: Mr20SyncBatchRecord? = record
            while (current != null) {
                require(seen.add(current.source.request.batchId))
                // getValue cannot miss here because every parent id was already checked to exist
                // above.
                current = current.source.retryOfBatchId?.let(byBatch::getValue)
            }
        }
        return active.mapValues { (_, members) -> members.toSet() }
    }

    /**
     * Keeps the records that still own at least one member, which are the tips of their retry
     * chains.
     */
    fun leaves(records: List<Mr20SyncBatchRecord>): List<Mr20SyncBatchRecord> {
        val active = activeMembers(records)
        return records.filter { active.getValue(it.source.request.batchId).isNotEmpty() }
    }

    /**
     * Scans each indexed file for active batch sources that already hold the requested uploaded
     * segments, and sorts them by how their ledger rows compare with the requested rows.
     * checkCurrent is called between steps so the caller can abort by throwing.
     */
    fun restoredSources(
        scope: Mr20SyncBatchScope,
        requested: Map<String, RestoreMember>,
        files: List<String>,
        read: (String) -> List<Mr20SyncBatchRecord>,
        checkCurrent: () -> Unit = {}
    ): RestoreScan {
        // MACs are upper-cased with Locale.ROOT on both sides so that a case difference does not
        // hide a match.
        val membersByKey = requested.values.groupBy {
            it.deviceMac.uppercase(Locale.ROOT) to it.sessionKey
        }
        // Matches without a ledger check, matches whose ledger row agrees, and matches with no ledger row yet.
        val unverifiedByRow = mutableMapOf<String, MutableList<Mr20SyncBatchSource>>()
        val boundByRow = mutableMapOf<String, MutableList<Mr20SyncBatchSource>>()
        val unboundByRow = mutableMapOf<String, MutableList<Mr20SyncBatchSource>>()
        var uncertain = false
        files.distinct().forEach { file ->
            checkCurrent()
            // A file that cannot be read or holds no records sets uncertain and is skipped;
            // cancellation is rethrown so it is never recorded as uncertain.
            val records = try {
                read(file).also {
                    check(it.isNotEmpty()) { "Recording batch indexed selection missing" }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uncertain = true
                return@forEach
            }
            checkCurrent()
            // A failed check within a file, such as a foreign scope or a bad retry chain, also
            // sets uncertain instead of failing the whole scan.
            try {
                val active = activeMembers(records)
                records.forEach { record ->
                    require(record.source.scope == scope)
                    record.source.manifests.forEach { (sessionKey, manifest) ->
                        if (sessionKey !in active.getValue(record.source.request.batchId)) {
                            return@forEach
                        }
                        val mac = record.source.request.deviceMac.uppercase(Locale.ROOT)
                        val members = membersByKey[mac to sessionKey] ?: return@forEach
                        val uploaded = manifest.segments.asSequence()
                            .filter { it.state == "uploaded" }
                            .map(RecordingSessionSegment::deviceFileKey)
                            .toHashSet()
                        members.forEach { member ->
                            if (member.deviceFileKey !in uploaded) return@forEach
                            // Without a positive requested row or any ledgerRowIds in the record,
                            // the match cannot be checked against a row and counts as unverified.
                            if (member.ledgerRowId == null || member.ledgerRowId <= 0L ||
                                record.ledgerRowIds == null
                            ) {
                                unverifiedByRow.getOrPut(member.deviceFileKey) { mutableListOf() }.add(record.source)
                            } else {
                                val recordedRow = record.ledgerRowIds[member.deviceFileKey]
                                // An equal row binds the match, a missing row leaves it unbound,
                                // and a different row drops it.
                                when (recordedRow) {
                                    member.ledgerRowId -> boundByRow.getOrPut(member.deviceFileKey) {
                                        mutableListOf()
                                    }.add(record.source)

                                    null -> unboundByRow.getOrPut(member.deviceFileKey) {
                                        mutableListOf()
                                    }.add(record.source)

                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uncertain = true
            }
        }
        checkCurrent()
        // For each file key, bound sources replace all others; otherwise the unverified and
        // unbound sources are joined. unboundRows leaves out keys that also have a bound match.
        return RestoreScan(
            matches = (unverifiedByRow.keys + boundByRow.keys + unboundByRow.keys).associateWith { key ->
                boundByRow[key] ?: (unverifiedByRow[key].orEmpty() + unboundByRow[key].orEmpty())
            },
            uncertain = uncertain,
            unboundRows = unboundByRow.keys - boundByRow.keys,
            boundRows = boundByRow.keys
        )
    }

    /**
     * Says whether a record blocked by feature_disabled after its create was sent may be reopened:
     * either the server still shows a matching, unsealed batch that is open or rejected, or it
     * answers 404 with sync_batch_not_found. With no remote answer it stays held.
     */
    fun mayReopenFeatureHold(
        record: Mr20SyncBatchRecord,
        remote: Mr20SyncBatchRemote<*>?
    ): Boolean {
        if (!record.blocked || !record.createSent || record.createRejectedDisabled || record.lastCode != "feature_disabled") {
            return false
        }
        return when (remote) {
            is Mr20SyncBatchRemote.Success -> {
                val batch = remote.value as? RecordingSyncBatch
                batch != null &&
                    (batch.state == "open" || batch.creationRejected == true) &&
                    batch.sealed != true &&
                    Mr20SyncBatchRules.matches(record.source, batch)
            }

            is Mr20SyncBatchRemote.Failure -> {
                remote.http == HttpURLConnection.HTTP_NOT_FOUND && remote.code == "sync_batch_not_found"
            }

            null -> false
        }
    }

    /**
     * A record whose create was rejected and disabled may upload at once; any other record needs a
     * sent create, a server copy that matches its source, and a last code other than
     * batch_identity_unverified.
     */
    fun uploadAllowed(record: Mr20SyncBatchRecord): Boolean {
        if (record.createRejectedDisabled) return true
        val server = record.server ?: return false
        return record.createSent &&
            Mr20SyncBatchRules.matches(record.source, server) &&
            record.lastCode != "batch_identity_unverified"
    }
}
