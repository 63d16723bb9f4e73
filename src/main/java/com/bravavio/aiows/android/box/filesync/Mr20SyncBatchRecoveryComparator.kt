/*
 * Orders sync batch records by their source request's batchId, using the natural ordering that
 * compareValues gives.
 */
package com.bravavio.aiows.android.box.filesync

private class Mr20SyncBatchRecoveryComparator<T> : Comparator<Mr20SyncBatchRecord> {
    override fun compare(a: Mr20SyncBatchRecord, b: Mr20SyncBatchRecord): Int =
        compareValues(a.source.request.batchId, b.source.request.batchId)
}
