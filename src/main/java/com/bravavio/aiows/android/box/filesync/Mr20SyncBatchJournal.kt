/*
 * Keeps the sync batch records for one scope and selection as a single versioned JSON document
 * read and written through the persistence layer. Each public method reads the raw text, decodes
 * and validates every record, applies one change while holding the instance lock, and writes back
 * through write, which hands persistence the raw text it read as the expected prior value. Methods
 * return null when the runtime is stale or the stored state no longer matches what the caller
 * expected, and throw IllegalArgumentException through require when a proposed change breaks a
 * journal rule. validate holds the rules every decoded or newly written record must pass, and
 * canPartitionBeforeCreate decides whether a record is untouched enough to be split before the
 * server saw it.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import java.io.IOException
import java.util.UUID

/**
 * True for a record the server never saw and that carries no local results: no create, snapshot,
 * finish, acceptance, fallback, route proof or withdrawal. Discarded sessions and blocked are
 * tolerated only once partitionedBeforeCreate is set, so the check keeps holding for a parent
 * after appendUnsentPartition blocks it.
 */
fun canPartitionBeforeCreate(record: Mr20SyncBatchRecord): Boolean {
    val finalState = !record.createSent && record.server == null && !record.createRejectedDisabled &&
        !record.finishAcknowledged && record.finish == null && record.accepted.isEmpty() &&
        (record.discarded.isEmpty() || record.partitionedBeforeCreate == true) && record.legacyFallback.isEmpty() &&
        record.routeProofs.isNullOrEmpty() && record.withdrawal == null
    return finalState && (!record.blocked || record.partitionedBeforeCreate == true)
}

internal class Mr20SyncBatchJournal(
    private val persistence: Mr20SyncBatchPersistence,
) {
    private val gson = Gson()

    /**
     * This and every other public method lock the same instance monitor, so read-decide-write
     * sequences within one journal do not interleave.
     */
    @Synchronized
    fun records(
        scope: Mr20SyncBatchScope,
        selectionId: String,
    ): List<Mr20SyncBatchRecord> =
        decode(scope, selectionId, persistence.read(scope, selectionId))

    private fun decode(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        raw: String?,
    ): List<Mr20SyncBatchRecord> {
        // No stored text means no records; stored text must decode, be version 1 for this scope
        // and selection, and hold at least one record, with unique batch ids.
        raw ?: return emptyList()
        val document = gson.fromJson(raw, Document::class.java)
            ?: throw IOException("Unreadable recording batch journal")
        require(
            document.version == 1 &&
                document.scope == scope &&
                document.selectionId == selectionId
        )
        require(document.records.isNotEmpty())
        require(document.records.map { it.source.request.batchId }.distinct().size == document.records.size)
        document.records.forEachIndexed { index, record ->
            validate(record, scope, selectionId)
            // A retry must come after the batch it retries.
            val parentId = record.source.retryOfBatchId
            if (parentId != null) {
                // e.g. records [A, B retrying A] decode, while [B retrying A, A] fail.
                require(document.records.take(index).any {
                    it.source.request.batchId == parentId
                })
            }
        }
        Mr20SyncBatchCoordinatorSources.activeMembers(document.records)
        return document.records
    }

    fun remember(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        runtime: Mr20SyncBatchRuntime,
        plan: () -> List<Mr20SyncBatchRecord>,
    ): List<Mr20SyncBatchRecord>? = synchronized(this) {
        // A stale runtime, or one for another scope, gets null without reading.
        if (runtime.scope != scope || !runtime.isCurrent()) return null
        val expected = persistence.read(scope, selectionId)
        val current = decode(scope, selectionId, expected)
        // plan runs only for an empty journal; an existing list is returned as is, so repeated
        // calls do not plan again.
        if (current.isNotEmpty()) return current
        val next = plan()
        // An empty plan writes nothing.
        if (next.isEmpty()) return emptyList()
        next.forEach { validate(it, scope, selectionId) }
        require(next.map { it.source.request.batchId }.distinct().size == next.size)
        Mr20SyncBatchCoordinatorSources.activeMembers(next)
        // The raw text read above is passed as the expected prior state; null means the write was
        // refused while the runtime had gone stale.
        return if (write(scope, selectionId, expected, next, runtime)) next else null
    }

    fun appendMembers(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        runtime: Mr20SyncBatchRuntime,
        plan: () -> List<Mr20SyncBatchRecord>,
    ): List<Mr20SyncBatchRecord>? = synchronized(this) {
        if (runtime.scope != scope || !runtime.isCurrent()) return null
        val expected = persistence.read(scope, selectionId)
        val current = decode(scope, selectionId, expected)
        val appended = plan()
        // With nothing to append, the current list, possibly empty, is returned without writing.
        if (appended.isEmpty()) return current
        appended.forEach { validate(it, scope, selectionId) }
        val existing = current
            .flatMap { it.source.manifests.keys }
            .toSet()
        // Appended records may not claim sessions already in the journal.
        appended.forEach { record ->
            require(record.source.manifests.keys.none { it in existing })
        }
        // Existing records keep their order and the new ones go at the end.
        val next = current + appended
        require(next.map { it.source.request.batchId }.distinct().size == next.size)
        Mr20SyncBatchCoordinatorSources.activeMembers(next)
        return if (write(scope, selectionId, expected, next, runtime)) next else null
    }

    fun replace(
        expected: Mr20SyncBatchRecord,
        next: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime,
    ): Mr20SyncBatchRecord? = synchronized(this) {
        val scope = expected.source.scope
        if (runtime.scope != scope || !runtime.isCurrent()) return null
        // Identity is frozen: source and createdAtMs must match, and every ledger row id already
        // recorded must survive unchanged, though new ones may be added. Rule breaches throw; only
        // stale state returns null.
        require(next.source == expected.source && next.createdAtMs == expected.createdAtMs)
        expected.ledgerRowIds?.forEach { (key, value) ->
            require(next.ledgerRowIds?.get(key) == value)
        }
        // Progress flags may only move forward.
        if (expected.partitionedBeforeCreate == true) {
            require(next.partitionedBeforeCreate == true)
        }
        if (expected.createSent) require(next.createSent)
        if (expected.createRejectedDisabled) require(next.createRejectedDisabled)
        if (expected.finishAcknowledged) require(next.finishAcknowledged)
        // Once saved, a finish can no longer be changed or dropped.
        expected.finish?.let { require(next.finish == it) }
        validate(next, scope, expected.source.selectionId)
        val selectionId = expected.source.selectionId
        val expectedRaw = persistence.read(scope, selectionId)
        val current = decode(scope, selectionId, expectedRaw)
        val currentMember = current.singleOrNull { record ->
            record.source.request.batchId == expected.source.request.batchId
        }
        // Compare-and-swap on the decoded entry: if another write changed this batch, the caller
        // gets null and must reload.
        if (currentMember != expected) return null
        // Batch ids are unique and the matching entry equals expected, so only that entry is
        // swapped.
        val records = current.map { if (it == expected) next else it }
        return if (write(scope, selectionId, expectedRaw, records, runtime)) next else null
    }

    @Synchronized
    fun appendUnsentPartition(
        expectedParent: Mr20SyncBatchRecord,
        proposed: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime,
    ): Mr20SyncBatchRecord? {
        val scope = expectedParent.source.scope
        if (runtime.scope != scope || !runtime.isCurrent()) return null
        // The parent must still be unsent and untouched, and unchanged in the journal.
        if (!canPartitionBeforeCreate(expectedParent)) return null
        val selectionId = expectedParent.source.selectionId
        val expectedRaw = persistence.read(scope, selectionId)
        val current = decode(scope, selectionId, expectedRaw)
        val currentParent = current.singleOrNull { record ->
            record.source.request.batchId == expectedParent.source.request.batchId
        }
        if (currentParent != expectedParent) return null
        val proposedSource = proposed.source
        val movingKeys = proposedSource.request.sessionKeys.toSet()
        // getValue throws when the parent has no entry in the active membership map.
        val parentMembership = Mr20SyncBatchCoordinatorSources
            .activeMembers(current)
            .getValue(expectedParent.source.request.batchId)
        // Exactly one session moves, and it must still be an active member of the parent.
        require(movingKeys.size == 1 && parentMembership.containsAll(movingKeys))
        require(
            proposedSource.scope == expectedParent.source.scope &&
                proposedSource.selectionId == expectedParent.source.selectionId &&
                proposedSource.deviceId == expectedParent.source.deviceId
        )
        require(
            proposedSource.retryOfBatchId == expectedParent.source.request.batchId &&
                proposedSource.request.batchId != expectedParent.source.request.batchId
        )
        // The new request is the parent's with only the batch id and session list replaced; parent
        // sessions [a, b, c] moving b give a request for [b] under a new id.
        require(
            proposedSource.request == expectedParent.source.request.copy(
                batchId = proposedSource.request.batchId,
                sessionKeys = movingKeys.sorted()
            )
        )
        require(proposedSource.manifests == expectedParent.source.manifests.filterKeys { it in movingKeys })
        // Row ids come from the parent for the moved session's uploaded segments and must cover
        // every one of them, so a parent without row ids cannot be split.
        require(proposed.ledgerRowIds == expectedParent.rowIdsFor(movingKeys))
        val uploadedKeys = proposedSource.manifests.values.flatMap { it.segments }
            .filter { it.state == "uploaded" }
            .map { it.deviceFileKey }
            .toSet()
        require(uploadedKeys.isNotEmpty() && proposed.ledgerRowIds?.keys == uploadedKeys)
        // The new record must itself be partitionable and start unmarked and unblocked.
        require(
            canPartitionBeforeCreate(proposed) &&
                proposed.partitionedBeforeCreate == null &&
                !proposed.blocked
        )
        require(current.none {
            it.source.request.batchId == proposedSource.request.batchId
        })

        // The parent keeps its source but is marked partitioned and blocked, so Turn.run returns
        // it without requests; both records go out in one document write.
        val partitioned = expectedParent.copy(
            partitionedBeforeCreate = true,
            blocked = true,
            lastCode = "batch_partitioned_before_create"
        )
        validate(partitioned, scope, selectionId)
        validate(proposed, scope, selectionId)
        val records = current.map { if (it == expectedParent) partitioned else it } + proposed
        Mr20SyncBatchCoordinatorSources.activeMembers(records)
        return if (write(scope, selectionId, expectedRaw, records, runtime)) {
            proposed
        } else {
            null
        }
    }

    @Synchronized
    fun appendRetry(
        expectedParent: Mr20SyncBatchRecord,
        proposed: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime,
    ): Mr20SyncBatchRecord? {
        val scope = expectedParent.source.scope
        if (runtime.scope != scope || !runtime.isCurrent()) return null
        val selectionId = expectedParent.source.selectionId
        val expectedRaw = persistence.read(scope, selectionId)
        val current = decode(scope, selectionId, expectedRaw)
        // Only the parent's source must match here; its state is compared after the reuse check,
        // so a retry already recorded is still found when the parent has since changed.
        val currentParent = current
            .singleOrNull { it.source.request.batchId == expectedParent.source.request.batchId }
            ?: return null
        if (currentParent.source != expectedParent.source) return null
        val proposedSource = proposed.source
        require(
            proposedSource.scope == expectedParent.source.scope &&
                proposedSource.selectionId == expectedParent.source.selectionId &&
                proposedSource.deviceId == expectedParent.source.deviceId
        )
        require(
            proposedSource.retryOfBatchId == expectedParent.source.request.batchId &&
                proposedSource.request.batchId != expectedParent.source.request.batchId
        )
        // The retry keeps the parent's device, date and time zone and covers a subset of its
        // sessions.
        require(
            proposedSource.request.deviceMac == expectedParent.source.request.deviceMac &&
                proposedSource.request.date == expectedParent.source.request.date &&
                proposedSource.request.timeZone == expectedParent.source.request.timeZone &&
                expectedParent.source.request.sessionKeys.containsAll(proposedSource.request.sessionKeys)
        )
        require(proposedSource.manifests == expectedParent.source.manifests.filterKeys {
            it in proposedSource.request.sessionKeys
        })
        require(proposed.ledgerRowIds == expectedParent.rowIdsFor(proposedSource.request.sessionKeys))
        // A retry starts unsent, with no server snapshot or finish.
        require(!proposed.createSent && proposed.server == null && proposed.finish == null)
        validate(proposed, scope, selectionId)

        // An existing retry covering the same sessions is reused instead of adding another.
        val requestedKeys = proposedSource.request.sessionKeys.toSet()
        // Children are earlier retries of this parent that share at least one requested session.
        val existingChildren = current.filter { record ->
            record.source.retryOfBatchId == expectedParent.source.request.batchId &&
                record.source.request.sessionKeys.any { it in requestedKeys }
        }
        if (existingChildren.isNotEmpty()) {
            // Only a single child covering every requested session is reused; several overlapping
            // children, a partial overlap or a stale runtime return null. Child [a, b] serves a
            // request for [a]; child [a] cannot serve [a, b].
            return existingChildren.singleOrNull()?.takeIf { child ->
                child.source.request.sessionKeys.containsAll(requestedKeys) &&
                    runtime.isCurrent()
            }
        }
        if (currentParent != expectedParent) return null
        // A new retry needs the parent's server snapshot.
        val remote = expectedParent.server ?: return null
        require(Mr20SyncBatchRules.matches(expectedParent.source, remote))
        // A session is retryable when the server reports it upload_failed, or awaiting_upload on a
        // batch that is expired or cancelled; every requested session must be retryable.
        val retryableKeys = remote.members
            .filter { member ->
                member.state in setOf("awaiting_upload", "upload_failed") &&
                    (
                        remote.state in setOf("expired", "cancelled") ||
                            member.state == "upload_failed"
                        )
            }
            .map { it.sessionKey }
            .toSet()
        require(retryableKeys.containsAll(requestedKeys))
        require(current.none {
            it.source.request.batchId == proposedSource.request.batchId
        })
        return if (write(scope, selectionId, expectedRaw, current + proposed, runtime)) {
            proposed
        } else {
            null
        }
    }

    private fun write(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        expected: String?,
        records: List<Mr20SyncBatchRecord>,
        runtime: Mr20SyncBatchRuntime,
    ): Boolean {
        // A stale runtime writes nothing and returns false.
        if (!runtime.isCurrent()) return false
        val encoded = gson.toJson(
            Document(1, scope, selectionId, records)
        )
        // The raw text read earlier is handed over as the expected prior value.
        val written = persistence.write(scope, selectionId, expected, encoded, runtime)
        // A refused write is an error while the runtime is still current, and a plain false once
        // it has gone stale.
        if (!written && runtime.isCurrent()) {
            throw IOException("Recording batch journal was not persisted")
        }
        return written
    }

    private fun validate(
        record: Mr20SyncBatchRecord,
        scope: Mr20SyncBatchScope,
        selectionId: String,
    ) {
        val source = record.source
        val request = source.request
        // Each record must belong to the journal's scope and selection and carry a positive device
        // id.
        require(source.scope == scope && source.selectionId == selectionId && source.deviceId > 0L)
        require(
            scope.owner.isNotBlank() &&
                scope.target.isNotBlank() &&
                selectionId.isNotBlank()
        )
        // The batch id must be a UUID in canonical lower-case form: UUID.fromString throws on
        // malformed text, and the round trip rejects any other spelling.
        require(UUID.fromString(request.batchId).toString() == request.batchId)
        // 1 to 2 000 session keys, stored sorted and without duplicates, with exactly one manifest
        // per key.
        require(
            request.sessionKeys.size in 1..2000 &&
                request.sessionKeys == request.sessionKeys.distinct().sorted()
        )
        require(source.manifests.keys == request.sessionKeys.toSet())
        // Each manifest matches its key and the request: MAC compared ignoring case, confirmed RTC
        // time, the same time zone, and a session key that starts with the request date.
        source.manifests.forEach { (key, manifest) ->
            require(
                manifest.sessionKey == key &&
                    manifest.deviceMac.equals(request.deviceMac, ignoreCase = true) &&
                    manifest.rtc.timeQuality == "confirmed" &&
                    manifest.rtc.timeZone == request.timeZone &&
                    key.startsWith(request.date)
            )
        }
        // Ledger row ids may name only uploaded segments and must be positive.
        record.ledgerRowIds?.let { rowIds ->
            val uploadedKeys = source.manifests.values.flatMap { it.segments }
                .filter { it.state == "uploaded" }
                .map { it.deviceFileKey }
                .toSet()
            require(uploadedKeys.containsAll(rowIds.keys) && rowIds.values.all { it > 0L })
        }
        require(record.createdAtMs > 0L && record.attempts >= 0 && record.nextAttemptAtMs >= 0L)
        // partitionedBeforeCreate is null or true, never false, and true needs the record blocked
        // and still partitionable.
        require(
            record.partitionedBeforeCreate == null || record.partitionedBeforeCreate == true
        )
        if (record.partitionedBeforeCreate == true) {
            require(record.blocked && canPartitionBeforeCreate(record))
        }
        // A disabled create implies the create was sent.
        require(!record.createRejectedDisabled || record.createSent)
        // Accepted, discarded, legacy-fallback and no-audio sessions must all be request members,
        // and no-audio sessions may not also appear in the other three.
        val accountedKeys = record.accepted.keys +
            record.discarded +
            record.legacyFallback
        val noAudioKeys = record.noAudioSessionKeys.orEmpty()
        require((accountedKeys + noAudioKeys).all(request.sessionKeys::contains))
        require(noAudioKeys.intersect(accountedKeys).isEmpty())
        // Accepted results need non-blank ids and a manifest hash of 64 lower-case hex characters.
        record.accepted.values.forEach { result ->
            require(
                result.cardId.isNotBlank() &&
                    result.sessionId.isNotBlank() &&
                    result.manifestHash.matches(Regex("[0-9a-f]{64}"))
            )
        }
        record.server?.let { remote ->
            require(Mr20SyncBatchRules.matches(source, remote))
        }
        val proofs = record.routeProofs.orEmpty()
        // The batch fingerprint is computed only when there are proofs to check against it.
        val batchRequestFingerprint = proofs
            .takeIf { it.isNotEmpty() }
            ?.let { Mr20SyncBatchRouteGuard.batchFingerprint(request) }
        // Per-session request fingerprints, computed once each.
        val memberFingerprints = mutableMapOf<String, String>()
        fun memberFingerprint(sessionKey: String): String =
            memberFingerprints.getOrPut(sessionKey) {
                Mr20SyncBatchRouteGuard.fingerprint(
                    requireNotNull(source.manifests[sessionKey])
                )
            }
        // Each route proof is keyed by its own device file key, bound to this scope, selection,
        // batch and session, carries the current member and batch fingerprints, and names a
        // segment uploaded in that session's manifest.
        proofs.forEach { (deviceFileKey, proof) ->
            val manifest = source.manifests[proof.sessionKey]
            require(
                proof.scope == scope &&
                    proof.selectionId == selectionId &&
                    proof.batchId == request.batchId &&
                    proof.sessionKey in request.sessionKeys.toSet() &&
                    deviceFileKey == proof.deviceFileKey &&
                    manifest != null &&
                    memberFingerprint(proof.sessionKey) == proof.requestFingerprint &&
                    proof.batchRequestFingerprint == batchRequestFingerprint &&
                    manifest.segments.any {
                        it.state == "uploaded" &&
                            it.deviceFileKey == deviceFileKey
                    }
            )
        }
        // A finalized route requires every uploaded file of its session to be adopted.
        proofs.values
            .filter { (it.perFileRouteFinalizedAtMs ?: 0L) > 0L }
            .forEach { proof ->
                val manifest = requireNotNull(source.manifests[proof.sessionKey])
                val uploaded = manifest.segments
                    .filter { it.state == "uploaded" }
                    .map { it.deviceFileKey }
                    .toSet()
                // Adopted means adoptedAtMs set, a non-blank object key and card id, and a
                // production adoption route; uploaded {f1, f2} with only f1 adopted fails.
                val finalized = proofs.values
                    .filter {
                        it.sessionKey == proof.sessionKey &&
                            it.adoptedAtMs > 0L &&
                            !it.objectKey.isNullOrBlank() &&
                            !it.adoptedCardId.isNullOrBlank() &&
                            Mr20SyncBatchRouteGuard
                                .isProductionAdoptionRoute(it.adoptionRoute)
                    }
                    .map { it.deviceFileKey }
                    .toSet()
                require(uploaded.isNotEmpty() && finalized.containsAll(uploaded))
            }
        record.withdrawal?.let { withdrawal ->
            val manifest = source.manifests[withdrawal.sessionKey]
            // A withdrawal must name a session whose fingerprint still matches and an uploaded
            // file in it, and serverCancelled requires that it was sent.
            require(
                manifest != null &&
                    memberFingerprint(withdrawal.sessionKey) == withdrawal.requestFingerprint
            )
            val segment = manifest.segments.firstOrNull {
                it.state == "uploaded" &&
                    it.deviceFileKey == withdrawal.deviceFileKey
            }
            require(segment != null)
            require(!withdrawal.serverCancelled || withdrawal.sent)
        }
        record.finish?.let { finish ->
            val failedKeys = finish.failedSessionKeys.orEmpty()
            // Finish session lists are sorted, distinct and within the request; its no-audio keys
            // must come from the record's no-audio set and not be failed, and a cancelling finish
            // lists neither.
            require(
                failedKeys == failedKeys.distinct().sorted() &&
                    failedKeys.all(request.sessionKeys::contains)
            )
            val finalNoAudioKeys = finish.noAudioSessionKeys.orEmpty()
            require(
                finalNoAudioKeys == finalNoAudioKeys.distinct().sorted() &&
                    finalNoAudioKeys.all(request.sessionKeys::contains) &&
                    finalNoAudioKeys.all(noAudioKeys::contains)
            )
            require(finalNoAudioKeys.intersect(failedKeys.toSet()).isEmpty())
            require(
                finish.cancel != true ||
                    failedKeys.isEmpty() && finalNoAudioKeys.isEmpty()
            )
        }
        // An acknowledged finish must have a finish recorded.
        require(!record.finishAcknowledged || record.finish != null)
    }

    // Persisted form of the journal for one scope and selection.
    private data class Document(
        val version: Int,
        val scope: Mr20SyncBatchScope,
        val selectionId: String,
        val records: List<Mr20SyncBatchRecord>,
    )
}
