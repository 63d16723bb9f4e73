/*
 * Batch export state: finished and total counts, current title, failures so far.
 */
package com.bravavio.aiows.android.trans.export

data class BatchExportProgress(
    val completed: Int,
    val total: Int,
    val currentTitle: String?,
    val failureCount: Int = 0,
)
