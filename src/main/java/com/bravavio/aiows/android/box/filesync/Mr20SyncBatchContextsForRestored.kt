/*
 * Maps restored ledger rows to batch contexts by device file key, under the coordinator's serial
 * lock and a freshly activated lease. Rows must pass a prepare or release check and have a file
 * key, a parseable session and a device MAC, and then the journal is scanned for batches naming
 * them. A row with one verified source gets a context shared by every row of that source, while
 * ambiguous or unverified rows share one uncertain context. A retired lease yields an empty map,
 * and a non-cancellation failure inside the lock marks every accepted row uncertain.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun Mr20SyncBatchCoordinator.contextsForRestored(
    rows: List<CardFileInfoEntity>,
    preparing: Boolean,
): Map<String, Mr20SyncBatchContext> {
    if (rows.isEmpty()) return emptyMap()
    // Captured once so the scan's callbacks can still check the caller's cancellation.
    val callerContext = currentCoroutineContext()
    // When activation yields no lease, nothing is restored.
    val lease = activate() ?: return emptyMap()
    val rowsByKey = LinkedHashMap<String, CardFileInfoEntity>()
    return try {
        serial.withLock {
            val members = rows.mapNotNull { row ->
                callerContext.ensureActive()
                // A lease retired mid-loop returns from the whole function, not just this row.
                if (!current(lease)) return emptyMap()
                val allowed = if (preparing) {
                    prepareAllowed(lease, row)
                } else {
                    releaseAllowed(lease, row)
                }
                if (!allowed) return@mapNotNull null
                // Missing or blank keys, unparseable names and missing MACs drop the row without
                // error.
                val deviceFileKey = row.deviceFileKey?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                val sessionFile = Mr20SessionFile.parse(row.recordingId ?: row.fileName)
                    ?: return@mapNotNull null
                val identity = row.deviceMac ?: return@mapNotNull null
                // For duplicate file keys, the last row wins both here and in the toMap below.
                rowsByKey[deviceFileKey] = row
                deviceFileKey to Mr20SyncBatchCoordinatorSources.RestoreMember(
                    deviceMac = identity,
                    sessionKey = sessionFile.sessionKey,
                    deviceFileKey = deviceFileKey,
                    ledgerRowId = row.id,
                )
            }.toMap()
            if (members.isEmpty()) return emptyMap()
            bindCommittedTaskRows(lease, rowsByKey.values)
            // The checkCurrent callback throws CancellationException, which the catch below
            // rethrows instead of turning into uncertain rows.
            val scan = Mr20SyncBatchCoordinatorSources.restoredSources(
                scope = lease.scope,
                requested = members,
                files = store.selectionFiles(lease.scope),
                read = { selection ->
                    journal.records(lease.scope, store.selectionId(lease.scope, selection))
                },
                checkCurrent = {
                    callerContext.ensureActive()
                    if (!current(lease)) throw CancellationException("Recording batch restore runtime retired")
                },
            )
            if (!current(lease)) return emptyMap()
            // An uncertain scan marks every accepted key uncertain rather than trusting partial
            // matches.
            if (scan.uncertain) {
                return uncertainRows(lease, rowsByKey.keys)
            }
            val imported = ImportTaskRepository.getInstance(
                context
            ).task.value
            val transferredKeys = imported?.ownedFileKeys?.toSet().orEmpty()
            val verified = LinkedHashMap<Pair<String, String>, Boolean>()
            val mappedSources = IdentityHashMap<Mr20SyncBatchSource, Mr20SyncBatchContext>()
            // One uncertain context is created lazily and shared by every row that cannot be restored safely
            var uncertainContext: Mr20SyncBatchContext? = null
            // If uncertain yields null, the row is dropped and the next call tries again.
            fun uncertainRow(): Mr20SyncBatchContext? =
                uncertainContext ?: uncertain(lease).also { uncertainContext = it }
            val result = members.mapNotNull { (fileKey, member) ->
                callerContext.ensureActive()
                if (!current(lease)) return emptyMap()
                val sources = scan.matches[fileKey].orEmpty()
                if (sources.isEmpty()) return@mapNotNull null
                // More than one matching source is ambiguous, so the row goes uncertain.
                val source = sources.singleOrNull()
                    ?: return@mapNotNull uncertainRow()?.let(fileKey::to)
                // A source that is the imported task's selection but does not own this key is not
                // trusted.
                if (
                    imported?.taskId == source.selectionId &&
                    fileKey !in transferredKeys
                ) {
                    return@mapNotNull uncertainRow()?.let(fileKey::to)
                }
                // Unbound rows skip verification and each get their own context, flagged to bind
                // later.
                if (fileKey in scan.unboundRows) {
                    return@mapNotNull fileKey to Mr20SyncBatchContext(
                        scope = lease.scope,
                        account = lease.account,
                        leaseId = lease.id,
                        sources = listOf(source),
                        pendingRowBinding = true,
                        physicalTaskAtCapture = imported,
                    )
                }
                // The result is cached per batch and session, so rows sharing both read the store
                // once.
                val verificationKey = source.request.batchId to member.sessionKey
                val matchesOriginal = verified.getOrPut(verificationKey) {
                    restoreMatches(lease, source, member)
                }
                if (!matchesOriginal) {
                    return@mapNotNull uncertainRow()?.let(fileKey::to)
                }
                // Keyed by source identity, so two verified rows of one source share a context
                // whose rowBindingProven comes from the first of them.
                val context = mappedSources.getOrPut(source) {
                    Mr20SyncBatchContext(
                        scope = lease.scope,
                        account = lease.account,
                        leaseId = lease.id,
                        sources = listOf(source),
                        rowBindingProven = fileKey in scan.boundRows,
                        physicalTaskAtCapture = imported,
                    )
                }
                fileKey to context
            }.toMap()
            // A final lease check discards results from a runtime that retired meanwhile.
            if (current(lease)) result else emptyMap()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // This also catches the IOException from restoreMatches when the original member is
        // missing.
        uncertainRows(lease, rowsByKey.keys)
    }
}

// Checks that the locally stored session still matches the batch's original member; no stored entry counts as a match.
private suspend fun Mr20SyncBatchCoordinator.restoreMatches(
    lease: Mr20SyncBatchCoordinator.Lease,
    source: Mr20SyncBatchSource,
    member: Mr20SyncBatchCoordinatorSources.RestoreMember,
): Boolean {
    // Thrown outside the try below, so it reaches the caller's catch and turns all rows uncertain.
    val original = source.manifests[member.sessionKey]
        ?: throw IOException("Recording batch original member missing")
    return try {
        val entry = Mr20SessionStore.read(
            context = context,
            owner = lease.scope.owner,
            mac = source.request.deviceMac,
            key = member.sessionKey,
        ) ?: return true
        // A stored entry must match the request, the target environment and the source device, and
        // a read error counts as a mismatch.
        entry.request == original &&
            entry.origin?.environment == lease.scope.target &&
            entry.origin?.deviceId == source.deviceId
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        false
    }
}
