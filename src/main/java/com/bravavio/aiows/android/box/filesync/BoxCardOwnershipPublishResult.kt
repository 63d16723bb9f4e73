/*
 * Barrier outcomes; the failure value means publishing and binding were skipped.
 */
package com.bravavio.aiows.android.box.filesync

/** Outcome of [BoxCardOwnershipPublishBarrier.execute]. */
internal enum class BoxCardOwnershipPublishResult {
    COMMITTED_AND_BIND_STARTED,
    OWNERSHIP_PERSIST_FAILED
}
