/*
 * Routes transfer events from the device receive and OSS upload paths to several diagnostic
 * outlets. It builds an entry with TransferDiagnostics, then writes to pipeline telemetry, an
 * optional issue projection, runtime diagnostics, the Android log and EmasDiagnostics at the
 * entry's level. The two progress methods first ask one shared TransferProgressGate, using a
 * task/attempt/file identity, whether to emit a sample. Only then do they call emit with a fixed
 * event, stage and field map. Every public path catches Throwable, so a diagnostic failure never
 * reaches the transfer code that called it.
 */
package com.bravavio.aiows.android.common.log

import android.util.Log
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.telemetry.RecordingPipelineTelemetry

object DeviceTransferDiagnosticLog : TransferDiagnosticSink {
    private const val TAG = "TransferDiagnostics"
    /**
     * Both progress methods pass the same identity string to this single gate instance.
     */
    private val progressGate = TransferProgressGate()

    override fun emit(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any>,
        reasonCode: String?,
        exceptionClass: String?,
        recoverable: Boolean,
    ) {
        // The permit is captured before the entry is built. It is then passed to the issue
        // telemetry and to the EmasDiagnostics.log call of this emission.
        val permit = EmasDiagnostics.capture()
        try {
            // A null entry ends the emission before any telemetry or log output, so nothing below
            // runs for it.
            val entry = TransferDiagnostics.entryOrNull(
                event = event,
                context = context,
                stage = stage,
                result = result,
                fields = fields,
                reasonCode = reasonCode,
                exceptionClass = exceptionClass,
                recoverable = recoverable,
            ) ?: return

            RecordingPipelineTelemetry.transfer(
                event,
                context,
                result,
                fields,
                reasonCode,
            )
            // project may return null; only a non-null issue is reported, together with the
            // permit.
            val issue = TransferIssueProjection.project(
                event,
                context,
                result,
                fields,
                reasonCode,
            )
            if (issue != null) {
                RecordingPipelineTelemetry.transferIssue(issue, context, permit)
            }

            TransferRuntimeDiagnostics.record(
                event,
                context,
                stage,
                result,
                fields,
                reasonCode,
            )

            // runCatching stops a failure in Log.d from skipping the EmasDiagnostics write below.
            runCatching {
                Log.d(TAG, entry.message)
            }

            // Each level maps to a one-letter priority: INFO to 'I', WARN to 'W', ERROR to 'E'.
            when (entry.level) {
                TransferLogLevel.INFO -> EmasDiagnostics.log(permit, 'I', TAG, entry.message)
                TransferLogLevel.WARN -> EmasDiagnostics.log(permit, 'W', TAG, entry.message)
                TransferLogLevel.ERROR -> EmasDiagnostics.log(permit, 'E', TAG, entry.message)
            }
        } catch (_: Throwable) {
            // Diagnostic failures are swallowed.
        }
    }

    override fun receiveProgress(
        context: TransferLogContext,
        local: Long,
        declared: Long,
        nowMs: Long,
        terminal: Boolean,
        result: TransferResult,
    ): Boolean {
        try {
            // A null sample means the gate declined this reading; the method then returns false
            // and emits nothing.
            val sample = progressGate.receiveSample(
                identity(context),
                local,
                nowMs,
                terminal,
            ) ?: return false

            // delta and rate come from the gate's sample, while local and declared are passed
            // through unchanged. recoverable is true only when the result is FAILURE.
            emit(
                TransferEvent.RECEIVE_PROGRESS,
                context,
                TransferStage.DEVICE_RX,
                result,
                mapOf(
                    "local" to local,
                    "delta" to sample.delta,
                    "rate" to sample.rate,
                    "declared" to declared,
                ),
                recoverable = result == TransferResult.FAILURE,
            )
            // true tells the caller an event was emitted; false covers both a declined sample and
            // any exception.
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    fun ossProgress(
        context: TransferLogContext,
        percent: Int,
        uploaded: Long,
        total: Long,
        terminal: Boolean = false,
        result: TransferResult = TransferResult.PROGRESS,
    ): Boolean {
        try {
            // The gate decides from uploaded, total and terminal and never sees percent. percent
            // is only clamped to 0..100 for the fields, so 140 is logged as 100 and -5 as 0.
            if (!progressGate.shouldEmitOss(identity(context), uploaded, total, terminal)) {
                return false
            }
            emit(
                TransferEvent.OSS_PROGRESS,
                context,
                TransferStage.OSS,
                result,
                mapOf(
                    "percent" to percent.coerceIn(0, 100),
                    "uploaded" to uploaded,
                    "total" to total,
                ),
                recoverable = result == TransferResult.FAILURE,
            )
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    /**
     * Example: taskId t1, attemptId 2 and fileToken f_ab give "t1:2:f_ab".
     */
    private fun identity(context: TransferLogContext): String =
        "${context.taskId}:${context.attemptId}:${context.fileToken}"
}
