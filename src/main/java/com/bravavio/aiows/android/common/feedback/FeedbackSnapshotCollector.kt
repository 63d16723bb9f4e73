/*
 * Builds a diagnostic snapshot for a feedback report, with one formatted line per subsystem and a
 * set of tags naming the sources that could not be read. collect reads the transfer runtime
 * diagnostics once. Those diagnostics are the fallback for task and transport fields and the only
 * source for cloud fields. Most other sources are read inside runCatching or try, so a failure
 * adds a tag to missing instead of aborting the capture. addLine sends every field map through
 * FeedbackSnapshotFormatter. missing is a linked set, so tags keep their first-insertion order and
 * repeated tags collapse.
 */
package com.bravavio.aiows.android.common.feedback

import android.content.Context

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.ImportFileState
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.box.ota.OtaController
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferRuntimeDiagnostics
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The context is passed only to the singletons for the task repository, network manager and ledger
 * database.
 */
internal class FeedbackSnapshotCollector(private val context: Context) {
    /**
     * Lines are appended in the fixed order OTA, TASK, TRANSPORT, BLE, WIFI, NETWORK, LEDGER,
     * CLOUD, and a line is skipped only when the formatter rejects it.
     */
    suspend fun collect(clientReportId: String): FeedbackSnapshotCapture {
        val lines = mutableListOf<String>()
        val missing = linkedSetOf<String>()
        val transport = TransferRuntimeDiagnostics.snapshot()
        // The OTA peek runs on the main dispatcher. A thrown exception becomes null and is tagged
        // "ota", while a null peek result is reported as an idle, non-running phase.
        val ota = withContext(Dispatchers.Main.immediate) {
            runCatching {
                OtaController.peekDiagnosticSnapshot() ?: mapOf("phase" to "IDLE", "running" to false)
            }.getOrNull()
        }
        if (ota != null) addLine(lines, missing, clientReportId, FeedbackSnapshotEvent.OTA, ota)
        else missing += "ota"

        // Only a failed read is tagged "task". A successful read that returns null means there is
        // no current task, and the recent transport data is then used as a fallback.
        val taskResult = runCatching { ImportTaskRepository.getInstance(context).task.value }
        if (taskResult.isFailure) missing += "task"
        val task = taskResult.getOrNull()

        val fileSyncManager = DeviceFileSyncManager.peekInstance()
        val boost = fileSyncManager?.let {
            // Runs only when a sync manager instance exists. If there is no manager, boost is null
            // without a "wifi" tag, and the later "wifiNetworkGeneration" tag records the absence.
            runCatching { it.wifiBoostSnapshot() }.onFailure { missing += "wifi" }.getOrNull()
        }
        // "transport" is tagged only when there is neither a sync manager nor a task id in the
        // runtime diagnostics.
        if (fileSyncManager == null && transport.taskId == null) missing += "transport"
        val currentFileToken = task?.currentFile?.key(task.deviceMac)?.let(DiagnosticToken::fileToken)
        val activeFileToken = currentFileToken ?: transport.transportFileToken ?: "-"
        // With no current task the check defaults to true, so recent transport fields can still be
        // shown.
        val transportMatchesTask =
            task?.let { it.taskId == transport.taskId && transport.attemptId == it.attemptId } ?: true
        // Transport runtime fields are only reported when they belong to the current task and file
        val transportFieldsCurrent = transportMatchesTask && activeFileToken == transport.transportFileToken
        // The task's authoritative size is used even when the transport belongs to another task.
        // The transport's declared size is used only when it is current.
        val declaredBytes =
            task?.currentFile?.authoritativeSizeBytes ?: transport.declaredBytes.takeIf { transportFieldsCurrent }
        val localBytes = transport.localBytes.takeIf { transportFieldsCurrent }
        val source =
            when {
                task != null -> "current"
                transport.taskId != null -> "recent"
                else -> "none"
            }
        val completed = task?.files?.count { it.state == ImportFileState.DONE }?.toLong()
        val failed =
            task?.files?.count { it.state == ImportFileState.FAILED || it.state == ImportFileState.OUTCOME_UNKNOWN }?.toLong()
        // Pending is the total minus done minus failed or unknown outcome. For example, 10 files
        // with 6 done, 1 failed and 1 unknown give 2, and every other state counts as pending.
        val pending = task?.let { it.files.size.toLong() - ((completed ?: 0L) + (failed ?: 0L)) }
        // Tagged only when the fallback is recent transport data and at least one of its four task
        // counters is absent.
        if (task == null && transport.taskId != null && (transport.taskPhase == null || transport.taskCompletedFiles == null || transport.taskFailedFiles == null || transport.taskPendingFiles == null)) {
            missing += "taskRuntime"
        }
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.TASK,
            mapOf(
                "phase" to (task?.phase?.name?.lowercase() ?: transport.taskPhase ?: "-"),
                "task" to (task?.taskId ?: transport.taskId ?: "-"),
                "attempt" to (task?.attemptId ?: transport.attemptId ?: "-"),
                "source" to source,
                "files" to (task?.files?.let { files -> ImportFileState.entries.joinToString(",") { "${it.name.lowercase()}:${files.count { file -> file.state == it }}" } }
                    ?: "-"),
                "completed" to (completed ?: transport.taskCompletedFiles ?: "-"),
                "failed" to (failed ?: transport.taskFailedFiles ?: "-"),
                "pending" to (pending ?: transport.taskPendingFiles ?: "-"),
            ),
        )

        val syncState = fileSyncManager?.syncState?.value?.name ?: "-"
        // A current transport route wins. Otherwise the route is "wifi" if the boost snapshot
        // reports actual Wi-Fi mode, "ble" if a sync manager exists and is not IDLE, and "-" if
        // neither holds.
        val route =
            transport.transportRoute?.takeIf { transportFieldsCurrent } ?: when {
                boost?.actualWifiMode == true -> "wifi"
                fileSyncManager
                    ?.let { it.syncState.value != DeviceFileSyncManager.FileSyncState.IDLE } == true -> "ble"

                else -> "-"
            }
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.TRANSPORT,
            mapOf(
                "syncState" to syncState,
                "route" to route,
                "currentFileToken" to activeFileToken,
                "declared" to (declaredBytes ?: "-"),
                "local" to (localBytes ?: "-"),
                "lastEvent" to (transport.transportEvent.takeIf { transportFieldsCurrent } ?: "-"),
                "lastResult" to (transport.transportResult.takeIf { transportFieldsCurrent } ?: "-"),
                "preexisting" to (transport.preexistingBytes.takeIf { transportFieldsCurrent } ?: "-"),
                "written" to (transport.writtenBytes.takeIf { transportFieldsCurrent } ?: "-"),
                "unaccounted" to (transport.unaccountedBytes.takeIf { transportFieldsCurrent } ?: "-"),
            ),
        )
        // Checks the resolved values, so a task's authoritative size alone prevents this tag.
        if (declaredBytes == null && localBytes == null) missing += "transportBytes"

        val bleSnapshot = BleDeviceManager.peekInstance()?.let {
            runCatching { it.diagnosticSnapshot() }.getOrNull()
        }
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.BLE,
            mapOf(
                "connected" to (bleSnapshot?.connected == true),
                "servicesReady" to (bleSnapshot?.servicesReady ?: "-"),
                "mtu" to (bleSnapshot?.mtu ?: "-"),
                "lastGattStatus" to (bleSnapshot?.lastGattStatus ?: "-"),
            ),
        )
        // Tagged when there is no BLE manager, its snapshot threw, or servicesReady is null.
        // "connected" defaults to false rather than "-".
        if (bleSnapshot == null || bleSnapshot.servicesReady == null) missing += "bleDetail"

        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.WIFI,
            mapOf(
                "requested" to (boost?.wifiBoostRequested ?: false),
                "wifis" to (boost?.lastWifiState ?: "-"),
                "hotspotBound" to (boost?.hotspotBound ?: false),
                "socketState" to if (boost?.socketConnected == true) "connected" else "disconnected",
                "networkGeneration" to (boost?.networkGeneration ?: "-"),
            ),
        )
        // This tag is added whenever boost is null, so a failed Wi-Fi snapshot records both "wifi"
        // and this tag.
        if (boost == null) missing += "wifiNetworkGeneration"

        val networkManagerResult = runCatching { NetworkManager.getInstance(context) }
        val networkManager = networkManagerResult.getOrNull()
        // The same value fills both "apiAvailable" and "validated" in the network line.
        val apiAvailable = networkManager?.apiNetworkAvailable?.value
        if (networkManager == null) missing += "network"
        // A failure here becomes "Unknown" and adds no missing tag.
        val transportType = runCatching { NetworkManager.getNetworkType(context) }.getOrDefault("Unknown")
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.NETWORK,
            mapOf(
                "apiAvailable" to (apiAvailable ?: "-"),
                "defaultTransport" to transportType,
                "validated" to (apiAvailable ?: "-"),
            ),
        )

        val ledger =
            try {
                // Both queries run on IO and return a Pair: the per-status counts joined as
                // "status:count" ("-" when empty), and the result of countPendingBoxFiles(10).
                withContext(Dispatchers.IO) {
                    val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                    dao.countBoxFilesByStatus().map { "${it.status}:${it.count}" }.joinToString(",")
                        .ifEmpty { "-" } to
                        dao.countPendingBoxFiles(10)
                }
            } catch (e: CancellationException) {
                // Rethrown because the Throwable catch below would otherwise swallow coroutine
                // cancellation and tag "ledger".
                throw e
            } catch (_: Throwable) {
                missing += "ledger"
                null
            }
        // The ledger's active file token prefers the cloud token, then the task's current file
        // token, and never uses the transport token.
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.LEDGER,
            mapOf(
                "statuses" to (ledger?.first ?: "-"),
                "pendingCount" to (ledger?.second ?: "-"),
                "activeFileToken" to (transport.cloudFileToken ?: currentFileToken ?: "-"),
            ),
        )
        // Cloud fields come only from the transport diagnostics, with no current-task filter. For
        // example, with neither stage nor result set, uploadStage reads "-:-".
        addLine(
            lines,
            missing,
            clientReportId,
            FeedbackSnapshotEvent.CLOUD,
            mapOf(
                "worker" to (transport.cloudEvent ?: "idle"),
                "uploadStage" to listOf(transport.cloudStage ?: "-", transport.cloudResult ?: "-").joinToString(":"),
                "retry" to (transport.cloudRetry ?: "-"),
                "lastReason" to (transport.cloudReason ?: "-"),
            ),
        )
        // The returned lists are the same mutable collections built above.
        return FeedbackSnapshotCapture(lines, missing)
    }

    private fun addLine(
        lines: MutableList<String>,
        missing: MutableSet<String>,
        clientReportId: String,
        event: FeedbackSnapshotEvent,
        fields: Map<String, Any?>,
    ) {
        // When the formatter returns null, the line is dropped and a "format_" tag plus the
        // event's wire name is added to missing instead.
        FeedbackSnapshotFormatter.formatOrNull(clientReportId, event, fields)?.let { lines += it }
            ?: run { missing += "format_${event.wireName}" }
    }
}
