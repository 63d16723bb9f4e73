/*
 * Holds one TransferRuntimeTracker for the whole process. The internal record feeds it from within
 * the module, and snapshot exposes its current state to any caller.
 */
package com.bravavio.aiows.android.common.log

/**
 * Holds a process-wide runtime tracker for live transfer diagnostics.
 */
object TransferRuntimeDiagnostics {
    private val tracker = TransferRuntimeTracker()

    fun snapshot(): TransferRuntimeSnapshot = tracker.snapshot()

    internal fun record(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any?>,
        reasonCode: String?
    ) {
        tracker.record(event, context, stage, result, fields, reasonCode)
    }
}
