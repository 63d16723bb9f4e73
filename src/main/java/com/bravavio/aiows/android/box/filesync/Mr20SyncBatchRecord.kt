/*
 * Holds one sync batch's state as an immutable value: the source request, its creation time, the
 * server reply, per-key accepted, discarded and fallback entries, the finish request and retry
 * bookkeeping.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest

/**
 * Only source and createdAtMs are required, and every other field defaults to false, zero, empty
 * or null. All fields are read-only, so a changed state needs a new instance, such as one from
 * copy().
 */
data class Mr20SyncBatchRecord(
    val source: Mr20SyncBatchSource,
    val createdAtMs: Long,
    val createSent: Boolean = false,
    val createRejectedDisabled: Boolean = false,
    val server: RecordingSyncBatch? = null,
    val accepted: Map<String, RecordingSessionResult> = emptyMap(),
    val discarded: Set<String> = emptySet(),
    val legacyFallback: Set<String> = emptySet(),
    val finish: RecordingSyncBatchFinishRequest? = null,
    val finishAcknowledged: Boolean = false,
    val attempts: Int = 0,
    val nextAttemptAtMs: Long = 0L,
    val lastCode: String? = null,
    val blocked: Boolean = false,
    val routeProofs: Map<String, Mr20SyncBatchRouteProof>? = null,
    val withdrawal: Mr20SyncBatchWithdrawal? = null,
    val ledgerRowIds: Map<String, Long>? = null,
    val partitionedBeforeCreate: Boolean? = null,
    val noAudioSessionKeys: Set<String>? = null
)
