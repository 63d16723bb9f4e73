/*
 * Reducer outcome: Accepted carries the next envelope and its effects, while Rejected carries a
 * reason code and detail text.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface ImportTaskReduceResult {
    data class Accepted(
        val next: ImportTaskEnvelope,
        val effects: Set<ImportTaskEffect>
    ) : ImportTaskReduceResult

    data class Rejected(
        val reason: ImportTaskRejectReason,
        val detail: String
    ) : ImportTaskReduceResult
}
