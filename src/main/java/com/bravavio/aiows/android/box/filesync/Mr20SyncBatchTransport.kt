/*
 * Declares the suspending remote calls for sync batches: listing, fetching, creating, finishing,
 * and querying physical route state. Every result is wrapped in Mr20SyncBatchRemote.
 * reconcileCreate simply repeats create unless an implementation overrides it.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchSummary

internal interface Mr20SyncBatchTransport {
    suspend fun list(): Mr20SyncBatchRemote<List<RecordingSyncBatchSummary>>
    suspend fun get(batchId: String): Mr20SyncBatchRemote<RecordingSyncBatch>
    suspend fun create(request: RecordingSyncBatchCreateRequest): Mr20SyncBatchRemote<RecordingSyncBatch>
    suspend fun reconcileCreate(
        request: RecordingSyncBatchCreateRequest
    ): Mr20SyncBatchRemote<RecordingSyncBatch> = create(request)

    /**
     * If this is not overridden, it always fails with a null first argument and the reason
     * "physical_status_unavailable".
     */
    suspend fun physical(
        source: Mr20SyncBatchSource,
        proof: Mr20SyncBatchRouteProof
    ): Mr20SyncBatchRemote<Mr20SyncBatchRoutePhysicalState> =
        Mr20SyncBatchRemote.Failure(null, "physical_status_unavailable")

    suspend fun finish(
        batchId: String,
        request: RecordingSyncBatchFinishRequest
    ): Mr20SyncBatchRemote<RecordingSyncBatch>
}
