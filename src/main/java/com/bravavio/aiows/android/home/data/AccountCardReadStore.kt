package com.bravavio.aiows.android.home.data

/**
 * Groups pending card-read entries by their target read state and splits each
 * group into batches of at most 200 cards.
 */
fun pendingReadBatches(pending: Map<String, AccountCardReadStore.Pending>): List<PendingReadBatch> {
    // Each batch carries one read value, so 450 pending unread cards become batches of 200, 200
    // and 50.
    return pending.entries.groupBy { it.value.read }.flatMap { (read, entries) ->
        entries.chunked(200).map {
            PendingReadBatch(read, it.associate { entry -> entry.key to entry.value })
        }
    }
}
