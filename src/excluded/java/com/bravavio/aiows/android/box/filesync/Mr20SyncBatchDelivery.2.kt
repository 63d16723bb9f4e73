package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch

// Another version of Mr20SyncBatchDelivery.Turn (one record, Mr20SyncBatchResult calls); the Turn that deliverOne runs stands in Mr20SyncBatchDelivery.
internal class Mr20SyncBatchDelivery(private val transport: Mr20SyncBatchTransport) {
    private inner class Turn(private val record: Mr20SyncBatchRecord) {
        /**
         * The first attempt goes through create; any later attempt uses reconcileCreate, so a
         * retried create is reconciled rather than sent again.
         */
        suspend fun create(first: Boolean): Mr20SyncBatchResult<RecordingSyncBatch> = call {
            if (first) transport.create(record.source.request)
            else transport.reconcileCreate(record.source.request)
        }

        suspend fun read(): Mr20SyncBatchResult<RecordingSyncBatch> = call {
            transport.get(record.source.request.batchId)
        }

        suspend fun run(): Mr20SyncBatchResult<RecordingSyncBatch> {
            // Throws IllegalStateException when no finish intent is recorded, before any transport
            // call is made.
            val intent = checkNotNull(record.finish)
            return call {
                transport.finish(record.source.request.batchId, intent)
            }
        }
    }
}
