/*
 * Names one batch export item that failed and the reason.
 */
package com.bravavio.aiows.android.trans.export

data class BatchExportFailure(
    val title: String,
    val reason: String,
)
