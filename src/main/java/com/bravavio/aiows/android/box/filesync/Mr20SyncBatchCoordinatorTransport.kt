/*
 * Wraps the batch API so that create and reconcile-create do not reach the server once the lease
 * is retired, while creates are deferred, or when an expected source fails its journal checks. The
 * deferral deadline is kept on the coordinator under its lock and is shared by every transport
 * built for that coordinator. Finish, get, list and physical calls pass straight through without
 * these checks.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.SystemClock
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchSummary

internal class Mr20SyncBatchCoordinatorTransport(
    private val api: Mr20SyncBatchApi,
    private val coordinator: Mr20SyncBatchCoordinator,
    private val original: Mr20SyncBatchCoordinator.Lease,
    private val expectedSource: Mr20SyncBatchSource?,
) : Mr20SyncBatchTransport {
    override suspend fun create(
        request: RecordingSyncBatchCreateRequest,
    ): Mr20SyncBatchRemote<RecordingSyncBatch> = guardedCreate(request, reconcile = false)

    override suspend fun reconcileCreate(
        request: RecordingSyncBatchCreateRequest,
    ): Mr20SyncBatchRemote<RecordingSyncBatch> = guardedCreate(request, reconcile = true)

    private suspend fun guardedCreate(
        request: RecordingSyncBatchCreateRequest,
        reconcile: Boolean,
    ): Mr20SyncBatchRemote<RecordingSyncBatch> {
        // A retired lease fails without an HTTP code before any network call.
        if (!coordinator.current(original)) {
            return Mr20SyncBatchRemote.Failure(null, "batch_runtime_retired")
        }
        // With an expected source, the request must equal it and the journal must hold exactly one
        // record for it, and singleOrNull also rejects duplicates.
        expectedSource?.let { source ->
            if (request != source.request) {
                return Mr20SyncBatchRemote.Failure(null, "batch_identity_unverified")
            }
            val records = coordinator.journal.records(
                scope = original.scope,
                selectionId = source.selectionId,
            )
            val parent = records.singleOrNull { it.source == source }
                ?: return Mr20SyncBatchRemote.Failure(null, "batch_identity_unverified")
            if (parent.partitionedBeforeCreate == true) {
                return Mr20SyncBatchRemote.Failure(null, "batch_parent_never_sent")
            }
            // This finds the record this source retries by batch id; none or several leaves it
            // null, which skips the partition check.
            val previous = records.singleOrNull {
                it.source.request.batchId == source.retryOfBatchId
            }
            // A retry of a batch partitioned before create may only carry session keys still
            // allowed in the parent.
            if (
                previous?.partitionedBeforeCreate == true &&
                source.request.sessionKeys.any { key ->
                    !coordinator.partitionMemberAllowed(
                        lease = original,
                        destination = parent,
                        sessionKey = key,
                    )
                }
            ) {
                return Mr20SyncBatchRemote.Failure(null, "batch_partition_source_not_current")
            }
        }
        val limited = synchronized(coordinator.lock) {
            // elapsedRealtime is monotonic, so wall-clock changes don't shorten the wait.
            SystemClock.elapsedRealtime() < coordinator.createNotBefore
        }
        if (limited) {
            // A locally made 429 lets callers treat deferral like a server rate limit.
            return Mr20SyncBatchRemote.Failure(429, "batch_create_deferred")
        }
        val result = if (reconcile) {
            api.reconcileCreate(request)
        } else {
            api.create(request)
        }
        // A rate-limited create holds back further creates for a minute
        if (
            coordinator.current(original) &&
            result is Mr20SyncBatchRemote.Failure && result.http == 429
        ) {
            // Only a still-current lease extends the deadline.
            synchronized(coordinator.lock) {
                // maxOf keeps a later deadline: a 429 at 5,000 ms sets 65,000, so a create at
                // 30,000 ms is deferred.
                coordinator.createNotBefore = maxOf(
                    coordinator.createNotBefore,
                    SystemClock.elapsedRealtime() + 60_000,
                )
            }
        }
        return result
    }

    /**
     * Finish, get, list and physical skip the lease and deferral checks.
     */
    override suspend fun finish(
        batchId: String,
        request: RecordingSyncBatchFinishRequest,
    ): Mr20SyncBatchRemote<RecordingSyncBatch> = api.finish(batchId, request)

    override suspend fun get(batchId: String): Mr20SyncBatchRemote<RecordingSyncBatch> {
        return api.get(batchId)
    }

    override suspend fun list(): Mr20SyncBatchRemote<List<RecordingSyncBatchSummary>> {
        return api.list()
    }

    override suspend fun physical(
        source: Mr20SyncBatchSource,
        proof: Mr20SyncBatchRouteProof,
    ): Mr20SyncBatchRemote<Mr20SyncBatchRoutePhysicalState> = api.physical(source, proof)
}
