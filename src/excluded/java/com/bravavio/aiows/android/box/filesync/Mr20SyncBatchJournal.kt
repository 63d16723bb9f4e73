package com.bravavio.aiows.android.box.filesync

fun canPartitionBeforeCreate(record: Mr20SyncBatchRecord): Boolean {
    val finalState = !record.createSent && record.server == null && !record.createRejectedDisabled &&
        !record.finishAcknowledged && record.finish == null && record.accepted.isEmpty() &&
        (record.discarded.isEmpty() || record.partitionedBeforeCreate == true) && record.legacyFallback.isEmpty() &&
        record.routeProofs.isNullOrEmpty() && record.withdrawal == null
    // A blocked record qualifies only when it was already partitioned before create.
    return finalState && (!record.blocked || record.partitionedBeforeCreate == true)
}
