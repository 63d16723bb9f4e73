/*
 * Holds a batch id, its completion candidates, closed state and closed device MACs.
 */
package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingCompletionBatch(
    val id: String,
    val entries: List<LongRecordingCompletionCandidate>,
    val closed: Boolean = false,
    val closedDeviceMacs: List<String> = emptyList(),
)
