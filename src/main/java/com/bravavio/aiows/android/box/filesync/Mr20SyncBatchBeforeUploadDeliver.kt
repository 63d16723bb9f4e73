/*
 * Delivers the record before upload, passing the session key parsed from the row.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun Mr20SyncBatchCoordinator.deliverBeforeUpload(
    lease: Mr20SyncBatchCoordinator.Lease,
    record: Mr20SyncBatchRecord,
    row: CardFileInfoEntity,
): Mr20SyncBatchRecord {
    // The recording id wins over the file name; an unparseable name yields a null key.
    val key = Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey
    return deliver(lease, record, key)
}
