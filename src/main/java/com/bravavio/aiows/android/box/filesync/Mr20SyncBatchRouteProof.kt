/*
 * Immutable record linking one device file to a batch within a scope, through its session key,
 * fingerprints and object key, plus adoption details.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchRouteProof(
    val scope: Mr20SyncBatchScope,
    val selectionId: String,
    val batchId: String,
    val batchRequestFingerprint: String,
    val sessionKey: String,
    val requestFingerprint: String,
    val deviceFileKey: String,
    val objectKey: String?,
    val adoptedCardId: String?,
    val adoptedAtMs: Long,
    val occupancyRejectionAtMs: Long? = null,
    val occupancyRejectionCode: String? = null,
    val adoptionRoute: String? = null,
    val perFileRouteFinalizedAtMs: Long? = null
)
