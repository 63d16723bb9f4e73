/*
 * Declares the sink that transfer code reports to: emit takes one whole event with its stage,
 * result and fields, and receiveProgress takes byte counts with a timestamp.
 */
package com.bravavio.aiows.android.common.log

internal interface TransferDiagnosticSink {
    fun emit(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any>,
        reasonCode: String? = null,
        exceptionClass: String? = null,
        recoverable: Boolean = false
    )

    fun receiveProgress(
        context: TransferLogContext,
        local: Long,
        declared: Long,
        nowMs: Long,
        terminal: Boolean = false,
        result: TransferResult = TransferResult.PROGRESS
    ): Boolean
}
