package com.bravavio.aiows.android.box.filesync

// Ledger row ids of the uploaded segments that belong to the given sessions.
fun Mr20SyncBatchRecord.rowIdsFor(sessionKeys: Collection<String>): Map<String, Long>? {
    // Only segments in the "uploaded" state count; duplicate keys collapse in the set.
    val uploadedKeys = source.manifests
        .filterKeys { it in sessionKeys }
        .values
        .flatMap { it.segments }
        .filter { it.state == "uploaded" }
        .mapTo(LinkedHashSet()) { it.deviceFileKey }
    // Null when there are no ledger row ids; otherwise only rows whose device file key was
    // uploaded are kept.
    return ledgerRowIds?.filterKeys { it in uploadedKeys }
}
