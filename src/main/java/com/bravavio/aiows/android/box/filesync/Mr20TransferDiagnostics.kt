/*
 * Builds structured diagnostic events for each file of a device import and sends them to a
 * diagnostic sink and, when one is set, a trace recorder. Each public method turns one transfer
 * milestone into an event, stage, result and field map. All of them except receiveProgress then
 * pass through emit. Log contexts are built once per file and cached in a concurrent map, so a
 * file's events share one task, attempt and file token. Exceptions from the sink and from context
 * building are caught and dropped, so a failing log does not abort the transfer step that reported
 * it.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import com.bravavio.aiows.android.box.filesync.lab.TransferTraceRecorder
import com.bravavio.aiows.android.common.log.DeviceTransferDiagnosticLog
import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import com.bravavio.aiows.android.common.log.TransferDiagnostics
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The injectable sink, trace recorder and clock let callers replace the defaults. traceRoute is
 * attached as the route of every trace record.
 */
internal class Mr20TransferDiagnostics(
    private val identity: ImportTaskIdentity,
    private val sink: TransferDiagnosticSink = DeviceTransferDiagnosticLog,
    private val traceRoute: String? = null,
    private val trace: TransferTraceRecorder? = TransferTrace.recorder,
    private val wallClockMs: () -> Long = System::currentTimeMillis
) {
    /**
     * Keyed by ImportTaskFile, so lookups depend on that type's equality. Entries are never
     * removed for the life of this object.
     */
    private val contextByFile = ConcurrentHashMap<ImportTaskFile, TransferLogContext>()

    /**
     * The fast path reads the cache; on a miss the context is built and offered with putIfAbsent,
     * which keeps whichever entry was stored first while this call returns the one it built.
     */
    fun context(file: ImportTaskFile): TransferLogContext {
        contextByFile[file]?.let { return it }
        val context = buildContext(file)
        contextByFile.putIfAbsent(file, context)
        return context
    }

    /**
     * The fallback context from buildContext carries no token, so this placeholder is returned
     * instead of null.
     */
    fun fileToken(file: ImportTaskFile): String = context(file).fileToken ?: "f_unavailable"

    fun fileStarted(file: ImportTaskFile, index: Int, resumeOffset: Long) {
        emit(
            TransferEvent.FILE_STARTED,
            file,
            TransferStage.DEVICE_RX,
            TransferResult.START,
            mapOf("index" to index, "resumeOffset" to resumeOffset)
        )
    }

    /**
     * Uses the same FILE_STARTED event as fileStarted, so consumers tell an open rejection apart
     * by the FAILURE result and reason code.
     */
    fun fileOpenRejected(file: ImportTaskFile, index: Int, resumeOffset: Long) {
        emit(
            TransferEvent.FILE_STARTED,
            file,
            TransferStage.DEVICE_RX,
            TransferResult.FAILURE,
            mapOf("index" to index, "resumeOffset" to resumeOffset),
            "device_file_open_rejected",
            recoverable = true
        )
    }

    /**
     * Only the exact lowercase string "wifi" selects the SOCKET stage; "ble", "WIFI" or any other
     * value is logged under DEVICE_RX.
     */
    fun routeConfirmed(file: ImportTaskFile, route: String, switchOffset: Long) {
        emit(
            TransferEvent.ROUTE_CONFIRMED,
            file,
            if (route == "wifi") TransferStage.SOCKET else TransferStage.DEVICE_RX,
            TransferResult.SUCCESS,
            mapOf("route" to route, "switchOffset" to switchOffset)
        )
    }

    fun deviceSizeDeclared(file: ImportTaskFile, declared: Long, requestOffset: Long) {
        emit(
            TransferEvent.DEVICE_SIZE_DECLARED,
            file,
            TransferStage.DEVICE_RX,
            TransferResult.SUCCESS,
            mapOf("declared" to declared, "requestOffset" to requestOffset)
        )
    }

    /**
     * Goes straight to the sink instead of through emit, so progress produces no trace record. The
     * timestamp comes from wallClockMs. Returns the sink's answer, or false if the sink throws.
     */
    fun receiveProgress(
        file: ImportTaskFile,
        local: Long,
        declared: Long,
        terminal: Boolean = false,
        result: TransferResult = TransferResult.PROGRESS
    ): Boolean = try {
        sink.receiveProgress(
            context(file),
            local,
            declared,
            wallClockMs(),
            terminal,
            result
        )
    } catch (_: Throwable) {
        false
    }

    /**
     * A mismatch is logged as a recoverable FAILURE with reason "overlap_mismatch"; a match is a
     * non-recoverable SUCCESS with no reason code.
     */
    fun overlapVerified(file: ImportTaskFile, verified: Boolean, firstDiff: Int) {
        emit(
            TransferEvent.OVERLAP_VERIFIED,
            file,
            TransferStage.INTEGRITY,
            if (verified) TransferResult.SUCCESS else TransferResult.FAILURE,
            mapOf("verified" to verified, "firstDiff" to firstDiff),
            reasonCode = if (!verified) "overlap_mismatch" else null,
            recoverable = !verified
        )
    }

    /**
     * The counters bleRx, bleWritten, socketRx, skipped and failed are logged as passed. Only
     * preexisting and written are first normalised through ByteReconciler, which also derives the
     * unaccounted figure.
     */
    fun byteReconciled(
        file: ImportTaskFile,
        declared: Long,
        local: Long,
        preexisting: Long,
        bleRx: Long,
        bleWritten: Long,
        socketRx: Long,
        written: Long,
        skipped: Long,
        failed: Long,
        result: TransferResult,
        reasonCode: String? = null,
        extraFields: Map<String, Any> = emptyMap()
    ) {
        // Accounting is computed from local, preexisting and written only. The declared size does
        // not take part in it.
        val accounting = ByteReconciler.accounting(local, preexisting, written)
        // extraFields is added after the base map, so a key it shares with the base, such as
        // "scope", replaces the base value.
        emit(
            TransferEvent.BYTE_RECONCILED,
            file,
            TransferStage.INTEGRITY,
            result,
            mapOf(
                "declared" to declared,
                "local" to local,
                "scope" to "final_route",
                "preexisting" to accounting.preexisting,
                "bleRx" to bleRx,
                "bleWritten" to bleWritten,
                "socketRx" to socketRx,
                "written" to accounting.written,
                "unaccounted" to accounting.unaccounted,
                "skipped" to skipped,
                "failed" to failed
            ) + extraFields,
            reasonCode = reasonCode,
            recoverable = result == TransferResult.FAILURE
        )
    }

    /**
     * Logged as a successful teardown step with elapsedMs fixed at 0. The late byte count goes
     * under "lateA1Bytes".
     */
    fun shortReadTailObserved(file: ImportTaskFile, lateBytes: Long) {
        emit(
            TransferEvent.TEARDOWN_STEP,
            file,
            TransferStage.TEARDOWN,
            TransferResult.SUCCESS,
            mapOf(
                "step" to "short_read_tail_observed",
                "elapsedMs" to 0L,
                "lateA1Bytes" to lateBytes
            )
        )
    }

    /**
     * Success means the report has an accepted candidate. rejectedCandidates counts every
     * rejection, while validationReasons lists each distinct name once, lowercased with
     * Locale.ROOT and joined with ", ". For example, rejections [A, A, B] give a count of 3 and
     * reasons "a, b". The event is marked recoverable even on success.
     */
    fun playableLossValidated(
        file: ImportTaskFile,
        report: Mr20LossCandidateStore.ValidationReport
    ) {
        emit(
            TransferEvent.TEARDOWN_STEP,
            file,
            TransferStage.INTEGRITY,
            if (report.accepted != null) TransferResult.SUCCESS else TransferResult.FAILURE,
            mapOf(
                "step" to "playable_loss_validation",
                "elapsedMs" to 0L,
                "rejectedCandidates" to report.rejections.size,
                "validationReasons" to report.rejections.distinct().joinToString { it.name.lowercase(Locale.ROOT) }
            ),
            reasonCode = if (report.accepted != null) null else "playable_loss_rejected",
            recoverable = true
        )
    }

    /**
     * ledgerCommitted and ledgerFailed share the LEDGER_COMMITTED event and differ by result and
     * the "ledgerStatus" field.
     */
    fun ledgerCommitted(file: ImportTaskFile, localBytes: Long) {
        emit(
            TransferEvent.LEDGER_COMMITTED,
            file,
            TransferStage.LEDGER,
            TransferResult.SUCCESS,
            mapOf("ledgerStatus" to "committed", "localBytes" to localBytes)
        )
    }

    fun ledgerFailed(file: ImportTaskFile, localBytes: Long, reasonCode: String) {
        emit(
            TransferEvent.LEDGER_COMMITTED,
            file,
            TransferStage.LEDGER,
            TransferResult.FAILURE,
            mapOf("ledgerStatus" to "failed", "localBytes" to localBytes),
            reasonCode = reasonCode,
            recoverable = true
        )
    }

    /**
     * By default any result other than SUCCESS is marked recoverable, and callers may override
     * this. A missing reason code is logged as "-" in the "reason" field.
     */
    fun wifiNegotiation(
        file: ImportTaskFile,
        state: String,
        elapsedMs: Long,
        result: TransferResult,
        reasonCode: String? = null,
        recoverable: Boolean = result != TransferResult.SUCCESS,
        extraFields: Map<String, Any> = emptyMap()
    ) {
        emit(
            TransferEvent.WIFI_NEGOTIATION,
            file,
            TransferStage.WIFI,
            result,
            mapOf(
                "state" to state,
                "elapsedMs" to elapsedMs,
                "reason" to (reasonCode ?: "-")
            ) + extraFields,
            reasonCode = reasonCode,
            recoverable = recoverable
        )
    }

    /**
     * A reason code is set in both outcomes: "network_available" when bound and "network_lost"
     * otherwise.
     */
    fun hotspotBound(file: ImportTaskFile, generation: Long, bound: Boolean, lost: Boolean) {
        emit(
            TransferEvent.HOTSPOT_BOUND,
            file,
            TransferStage.WIFI,
            if (bound) TransferResult.SUCCESS else TransferResult.FAILURE,
            mapOf("generation" to generation, "bound" to bound, "lost" to lost),
            reasonCode = if (bound) "network_available" else "network_lost",
            recoverable = !bound
        )
    }

    fun socketConnected(
        file: ImportTaskFile,
        networkGeneration: Long,
        elapsedMs: Long,
        attempts: Int,
        result: TransferResult,
        reasonCode: String? = null
    ) {
        // Only FAILURE is recoverable here. teardownStep instead treats every non-SUCCESS result
        // as recoverable.
        emit(
            TransferEvent.SOCKET_CONNECTED,
            file,
            TransferStage.SOCKET,
            result,
            mapOf("networkGeneration" to networkGeneration, "elapsedMs" to elapsedMs, "attempts" to attempts),
            reasonCode = reasonCode,
            recoverable = result == TransferResult.FAILURE
        )
    }

    fun teardownStep(
        file: ImportTaskFile,
        step: String,
        elapsedMs: Long,
        result: TransferResult,
        reasonCode: String? = null,
        exceptionClass: String? = null
    ) {
        emit(
            TransferEvent.TEARDOWN_STEP,
            file,
            TransferStage.TEARDOWN,
            result,
            mapOf("step" to step, "elapsedMs" to elapsedMs),
            reasonCode = reasonCode,
            exceptionClass = exceptionClass,
            recoverable = result != TransferResult.SUCCESS
        )
    }

    private fun emit(
        event: TransferEvent,
        file: ImportTaskFile,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any>,
        reasonCode: String? = null,
        exceptionClass: String? = null,
        recoverable: Boolean = false
    ) {
        // Sink exceptions are swallowed here, so the trace record below is still written when the
        // sink fails.
        try {
            sink.emit(
                event,
                context(file),
                stage,
                result,
                fields,
                reasonCode = reasonCode,
                exceptionClass = exceptionClass,
                recoverable = recoverable
            )
        } catch (_: Throwable) {
        }
        // The trace gets the caller's fields without the log context. A file with no catalog size
        // is reported as 0 bytes.
        trace?.diagnostic(
            route = traceRoute,
            event = event.name,
            stage = stage.name,
            result = result.name,
            fields = fields,
            reasonCode = reasonCode,
            fileName = file.name,
            fileBytes = file.catalogSizeBytes ?: 0L
        )
    }

    /**
     * The file key is derived with the device MAC, then the device type and account epoch are
     * copied into the context. If anything throws, the fallback keeps the identity fields but has
     * no file token. context() caches that fallback, so later events for the same file do not
     * retry.
     */
    private fun buildContext(file: ImportTaskFile): TransferLogContext {
        return try {
            TransferDiagnostics.contextForFile(
                identity.taskId,
                identity.attemptId,
                file.key(identity.deviceMac)
            ).copy(
                sourceDeviceType = identity.deviceType.apiValue,
                accountEpoch = identity.accountEpoch
            )
        } catch (_: Throwable) {
            // Fallback context without a file token
            TransferLogContext(
                taskId = identity.taskId,
                attemptId = identity.attemptId,
                fileToken = null,
                sourceDeviceType = identity.deviceType.apiValue,
                accountEpoch = identity.accountEpoch
            )
        }
    }
}
