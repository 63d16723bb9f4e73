/*
 * Reads the parent batch remotely by its batch id via the lease's transport.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun Mr20SyncBatchCoordinator.explicitRetryRemote(
    lease: Mr20SyncBatchCoordinator.Lease,
    parent: Mr20SyncBatchRecord,
) = transport(lease).get(parent.source.request.batchId)
