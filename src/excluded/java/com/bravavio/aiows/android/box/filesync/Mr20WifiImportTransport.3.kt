package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.common.log.DeviceTransferDiagnosticLog
import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Context may be null only when networkGateway and platform are both supplied; the default ones
 * call requireNotNull and throw otherwise.
 */
internal class Mr20WifiImportTransport(
    context: Context?,
    private val lifecycle: Mr20ImportLifecycle,
    private val networkGateway: Mr20WifiNetworkGateway = AndroidMr20WifiNetworkGateway(
        requireNotNull(context),
    ),
    private val socketConnector: Mr20WifiSocketConnector = Mr20WifiSocketConnector(
        AndroidMr20WifiSocketDialer(),
    ),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val diagnosticSink: TransferDiagnosticSink = DeviceTransferDiagnosticLog,
    private val onRecoveryExited: suspend (Mr20WifiRecoveryExit) -> Unit = {},
    private val platform: Mr20WifiPlatform = AndroidMr20WifiPlatform(requireNotNull(context)),
    private val runtime: DeviceImportRuntimeLease = FileSyncService.deviceImportRuntime,
    private val ownedContinuationAdmitted: (DeviceFileImportRequest, ImportTaskFile) -> Boolean =
        { _, _ -> false },
) : Mr20ControllableImportTransport {
    // Guarded by activeLock; holds the one import session this transport runs at a time, or null
    // when idle.
    private var active: ActiveSession? = null
    private val repairContext = context?.applicationContext
    private val activeLock = Any()

    // The repair budget is only spent while the current control session still belongs to
    // this task's device, account and transport epoch.
    private fun consumeWifiRepair(identity: ImportTaskIdentity, sessionEpoch: Long): Boolean {
        // Without an application context no control session can be looked up, so no repair is
        // granted.
        val repairContext = repairContext ?: return false
        val session: DeviceSession = BleDeviceManager.getInstance(repairContext)
            .currentDeviceControlSession() ?: return false
        // All four must match; a reconnect, a different device or an account switch bumps one of
        // these values, so a stale task cannot spend the new session's budget.
        if (session.ref.type == identity.deviceType &&
            session.ref.normalizedMac.equals(identity.deviceMac, ignoreCase = true) &&
            session.transportEpoch == sessionEpoch &&
            session.accountEpoch == identity.accountEpoch
        ) {
            // The budget itself decides whether a repair is still left; this method only gates who
            // may ask.
            return DeviceWifiRepairBudget.consume(repairContext, identity, session)
        }
        return false
    }

    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult = startInternal(request, sink, false)

    // Same path as start, but flagged so the import begins from a Wi-Fi upgrade rather than a
    // fresh start.
    override suspend fun startFromWifiUpgrade(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult = startInternal(request, sink, true)

    private companion object {
        const val AUDIO_READY_TIMEOUT_MS = 5000L
        const val CANCEL_SETTLE_TIMEOUT_MS = 15000L
        const val COMMAND_SHUT = "YJJ_BLE&SHUT"
        const val COMMAND_STE = "YJJ_BLE&STE"
        const val COMMAND_WIFIC = "YJJ_BLE&WIFIC"
        const val COMMAND_WIFIO = "YJJ_BLE&WIFIO"
        const val COMMAND_WIFIS = "YJJ_BLE&WIFIS"
        const val COMMAND_WIFI_INFO = "YJJ_BLE&WIFI"
        const val COMMAND_W_PREFIX = "YJJ_BLE&W&"
        const val CONTROL_OFF = "YJJ_DEV&OFF"
        const val CONTROL_SHUT = "YJJ_DEV&SHUT"
        const val CONTROL_STE_PREFIX = "YJJ_DEV&STE&"
        const val CONTROL_STE_ZERO = "YJJ_DEV&STE&0"
        const val CONTROL_U_ERR = "YJJ_DEV&U&ERR"
        const val CONTROL_WIFIC = "YJJ_DEV&WIFIC"
        const val CONTROL_WIFIO = "YJJ_DEV&WIFIO"
        const val CONTROL_WIFIS_PREFIX = "YJJ_DEV&WIFIS&"
        const val CONTROL_WIFI_PREFIX = "YJJ_DEV&WIFI&"
        const val CONTROL_W_PREFIX = "YJJ_DEV&W&"
        const val HOST_LOST = "import foreground host lost"
        const val NETWORK_APPROVAL_TIMEOUT_MS = 45000L
        const val NETWORK_EVENT_POLL_MS = 100L
        const val QUIET_TIMEOUT_MS = 2000L
        const val QUIET_WINDOW_MS = 300L
        const val SESSION_RESTART_TIMEOUT_MS = 25000L
        const val SHUT_ACK_TIMEOUT_MS = 5000L
        const val SHUT_WRITE_SETTLE_TIMEOUT_MS = 10000L
        const val STATUS_INTERVAL_MS = 200L
        const val STE_TIMEOUT_MS = 5000L
        const val TAG = "Mr20WifiImport"
        // A task gets at most two finalization attempts.
        const val TASK_FINALIZATION_ATTEMPTS = 2
        const val VERSION_SNAPSHOT_WAIT_MS = 2000L
        const val WIFI_CLOSE_TIMEOUT_MS = 5000L
        const val WIFI_CONTROL_TIMEOUT_MS = 10000L
        const val WIFI_FILE_START_TIMEOUT_MS = 10000L
        const val WIFI_OPEN_TIMEOUT_MS = 20000L
        const val WIFI_POLL_MS = 500L
        const val WIFI_READY_TIMEOUT_MS = 30000L
        // Matches a state report with a single digit 0 to 7. The pattern is unanchored, so a
        // longer line containing such a report also matches when searched.
        val WIFI_STATE = Regex("YJJ_DEV&WIFIS&[0-7]")
    }
}
