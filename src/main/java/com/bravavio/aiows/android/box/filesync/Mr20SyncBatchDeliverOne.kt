/*
 * Runs one delivery step for a record through a new delivery, returning the input record when the
 * step yields null.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun deliverOne(
    journal: Mr20SyncBatchJournal,
    transport: Mr20SyncBatchTransport,
    record: Mr20SyncBatchRecord,
    runtime: Mr20SyncBatchRuntime,
): Mr20SyncBatchRecord {
    val delivery = Mr20SyncBatchDelivery(
        journal = journal,
        transport = transport,
    )
    return delivery.deliverOne(record, runtime) ?: record
}
