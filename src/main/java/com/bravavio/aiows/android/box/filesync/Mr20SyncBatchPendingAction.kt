/*
 * Records one pending sync-batch action identified by scope, selection and batch, with
 * fingerprints per member.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchPendingAction(
    val scope: Mr20SyncBatchScope,
    val selectionId: String,
    val batchId: String,
    val batchRequestFingerprint: String,
    val kind: String,
    val memberFingerprints: Map<String, String>,
    val sessionKeys: Set<String> = emptySet(),
    val proof: Mr20SyncBatchRouteProof? = null,
    val sessionKey: String? = null,
    val requestFingerprint: String? = null,
    val rejectionAtMs: Long? = null,
    val code: String? = null
)
