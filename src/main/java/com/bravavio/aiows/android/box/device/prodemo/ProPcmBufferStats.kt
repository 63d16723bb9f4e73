/*
 * Snapshot of one buffer's queued, evicted and sequence-gap counters.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProPcmBufferStats(
    val queuedBytes: Int,
    val discardedBytes: Long,
    val sequenceGaps: Long,
)
