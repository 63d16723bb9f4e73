package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.CancellationException

class Mr20WifiImportTransport(
    private val networkGateway: Mr20WifiNetworkGateway,
    private val socketConnector: Mr20WifiSocketConnector,
    private val diagnosticSink: TransferDiagnosticSink? = null,
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease,
) : Mr20ControllableImportTransport {

    override suspend fun prepareLiveWifi(
        source: Mr20LiveBleSource,
        admitted: () -> Boolean,
    ): Mr20PreparedWifi? {
        // Without a control nothing is prepared or logged.
        val control = platform.control() ?: return null
        val startedAt = platform.nowMs()
        val diagnostics = Mr20TransferDiagnostics(
            identity = source.identity,
            sink = diagnosticSink,
            transport = "wifi",
        )
        var prepared: Mr20PreparedWifi? = null
        try {
            // Preparation counts as current only while the runtime, owner, control readiness,
            // permissions and recovery all hold, and the control token is the same object captured
            // at line 20.
            prepared = prepareMr20WifiWhileBleReceives(
                source = source,
                control = control,
                networkGateway = networkGateway,
                preLeaseDeadlineExceeded = admitted,
                isCurrent = {
                    runtime.isReady(source.identity) &&
                        platform.ownerCurrent(source.identity, null) &&
                        platform.controlReady() &&
                        platform.control()?.token === control.token &&
                        platform.permissionsReady() &&
                        platform.controlRecoveryAllowed()
                },
                stageLog = { stage ->
                    source.fileSnapshot?.let { snapshot ->
                        diagnostics.wifiNegotiation(
                            snapshot = snapshot,
                            stage = stage,
                            elapsedMs = platform.nowMs() - startedAt,
                            result = TransferResult.START,
                        )
                    }
                },
            )
            val wifi = prepared ?: return null
            // The connect check is stricter than preparation: it also requires admission, a
            // current source and a control session epoch equal to the source's.
            if (
                !connectMr20PreparedWifiWhileBle(
                    prepared = wifi,
                    socketConnector = socketConnector,
                    isCurrent = {
                        admitted() &&
                            source.isCurrent &&
                            runtime.isReady(source.identity) &&
                            platform.ownerCurrent(source.identity, null) &&
                            platform.controlReady() &&
                            platform.permissionsReady() &&
                            platform.control()?.token === control.token &&
                            control.currentSessionEpoch() == source.sessionEpoch &&
                            platform.controlRecoveryAllowed()
                    },
                )
            ) {
                // The failure is recorded on the source only while it is still admitted and
                // current, so a stale source is never marked.
                if (admitted() && source.isCurrent) {
                    source.failedWhileCurrent = true
                }
                wifi.abandon()
                // Already abandoned above; clearing it keeps the finally block from abandoning it
                // a second time.
                prepared = null
                return null
            }
            // Success is logged only when the source has a file snapshot; a missing snapshot does
            // not fail the transfer.
            source.fileSnapshot?.let { snapshot ->
                diagnostics.wifiNegotiation(
                    snapshot = snapshot,
                    stage = "live_ble_socket_ready",
                    elapsedMs = platform.nowMs() - startedAt,
                    result = TransferResult.SUCCESS,
                )
            }
            // Cleared before returning so the finally block does not abandon the link now owned by
            // the caller.
            prepared = null
            return wifi
        } catch (error: Exception) {
            // Cancellation is rethrown unlogged so coroutine cancellation still propagates; the
            // finally block still abandons any prepared link.
            if (error is CancellationException) throw error
            platform.log(
                sensitive = true,
                message = "MR20 live Wi-Fi preparation failed: ${error::class.java.simpleName}",
            )
            return null
        } finally {
            // A prepared link that was not handed to the caller is abandoned.
            prepared?.abandon()
        }
    }

    override suspend fun releasePreparedWifiForBle(
        request: DeviceFileImportRequest,
        prepared: Mr20PreparedWifi,
        admitted: () -> Boolean,
    ): Boolean {
        // With no control or another active transfer, only the local lease is released and false
        // is returned, without the BLE handover.
        val importControl = platform.control()
        return if (
            importControl == null ||
            hasAnyActiveTransfer()
        ) {
            prepared.releaseLocalLease()
            false
        } else {
            // Release proceeds only while the catalog session epoch still matches the request and
            // the control token is unchanged.
            releaseMr20PreparedWifiBeforeBle(
                importControl = importControl,
                prepared = prepared,
                isCurrent = {
                    admitted() &&
                        runtime.isReady(request.identity) &&
                        platform.ownerCurrent(request.identity, null) &&
                        platform.controlReady() &&
                        platform.permissionsReady() &&
                        platform.controlRecoveryAllowed() &&
                        platform.control()?.token === importControl.token &&
                        importControl.currentSessionEpoch() == request.catalogSessionEpoch
                },
            )
        }
    }

}
