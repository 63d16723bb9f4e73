package com.bravavio.aiows.android.box.filesync

/** Result of an import task mutation. */
sealed interface ImportTaskApplyResult {
    /** Resulting task (possibly null) and the effects to apply. */
    data class Applied(val task: ImportTask?, val effects: Set<ImportTaskEffect>) : ImportTaskApplyResult

    /** Mutation rejected, with a reason. */
    data class Rejected(val reason: ImportTaskRejectReason, val detail: String) : ImportTaskApplyResult

    /** Persisting the mutation failed. */
    data class PersistFailed(val detail: String) : ImportTaskApplyResult
}
