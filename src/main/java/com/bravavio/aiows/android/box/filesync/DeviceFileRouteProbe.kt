/*
 * Decides which device files to leave out of automatic import by asking a connected card-pro model
 * device, over BLE, how each file is routed. filterAutoImport checks the model, the upload
 * setting, the link state and the session. It then opens a tap on the control session, writes one
 * file-mode query per file and waits for the matching route reply in awaitRoute. For routes that
 * need archive evidence, it asks the device once which file it is uploading. If the tap yields
 * null, the full list is returned and the session epoch is stored in unsupportedSessionEpoch, so
 * later calls in that session skip probing.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.cellular.CellularBleProtocol
import com.bravavio.aiows.android.box.device.cellular.CellularUploadLocalState
import com.bravavio.aiows.android.box.device.cellular.cellularLog
import com.bravavio.aiows.android.common.log.DiagnosticToken
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * canProbe is called again before each query, so the caller can stop a probe partway through the
 * file list.
 */
internal class DeviceFileRouteProbe(
    private val manager: BleDeviceManager,
    private val canProbe: () -> Boolean
) {
    // Session epoch in which the file-mode query failed; probing is skipped for the rest of that session.
    @Volatile
    private var unsupportedSessionEpoch: Long? = null

    suspend fun filterAutoImport(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>
    ): List<DeviceFileSyncManager.DeviceFile> {
        // An empty list causes no BLE traffic.
        if (files.isEmpty()) return files
        val model = manager.confirmedDeviceModelFor(DeviceType.HERA_CLIP, deviceMac)
        if (model == null) {
            cellularLog("型号快照未就绪，本轮不做路由过滤（按现有行为全部自动导入）")
            return files
        }
        // Only this model is probed; every other model imports all files.
        if (model != DeviceModel.HERA_CARD_PRO) return files

        // A failing gate here returns the full list without marking the session unsupported, so
        // the next call may probe.
        if (!CellularUploadLocalState.isUploadEnabled(deviceMac) ||
            !matchesConnectedDevice(deviceMac) ||
            !manager.isControlLinkReady() ||
            manager.isOtaInProgress() ||
            !canProbe()
        ) {
            return files
        }

        val bleClient = manager.bleClient ?: return files
        val probeEpoch = bleClient.currentSessionEpoch()
        val unsupportedEpoch = unsupportedSessionEpoch
        // A session that already failed is not probed again; a new epoch, such as after a
        // reconnect, allows a retry.
        if (unsupportedEpoch == probeEpoch) return files
        // Yields the set of file names to hold back, or null on a write failure, a timeout, a
        // Failed signal or a session change.
        val cellularRequested = BleControlSession.withTap(bleClient) { signals ->
            if (!matchesConnectedDevice(deviceMac) || bleClient.currentSessionEpoch() != probeEpoch) return@withTap null
            val skip = mutableSetOf<String>()
            var uploadFile: String? = null
            var checkedUpload = false
            for (file in files) {
                // Checked per file, so a session change mid-loop abandons the whole probe rather
                // than returning partial results.
                if (!canProbe() || bleClient.currentSessionEpoch() != probeEpoch) return@withTap null
                if (!bleClient.write(CellularBleProtocol.buildFileModeQuery(file.fileName))) return@withTap null
                val route = awaitRoute(signals, file.fileName) ?: return@withTap null
                // The upload query is sent at most once per probe. If it is never sent, uploadFile
                // stays null and no file gets evidence.
                if (route.requiresArchiveEvidence && route.skipWithEvidence(true) && !checkedUpload) {
                    checkedUpload = true
                    // Asks the device once which file it is currently uploading, if any.
                    uploadFile = withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
                        if (!isCurrentSession(deviceMac, bleClient, probeEpoch)) return@withTimeoutOrNull null
                        if (!bleClient.write("APP&UPLOAD&GET".toByteArray(Charsets.UTF_8))) {
                            return@withTimeoutOrNull null
                        }
                        var active = false
                        var currentFile: String? = null
                        // Collects state and file lines until the end marker. The reported file
                        // counts only if the state said active and the session is still current.
                        while (true) {
                            val signal = signals.receive() as? BleControlSession.Signal.Notify ?: return@withTimeoutOrNull null
                            val text = signal.text ?: return@withTimeoutOrNull null
                            if (text.startsWith("MCU&UPLOAD&STATE&")) {
                                active = ArchiveEligibility.active(text)
                            }
                            if (text.startsWith("MCU&UPLOAD&FILE&")) {
                                currentFile = ArchiveEligibility.transferringFile(text)
                            }
                            if (text == "MCU&UPLOAD&END") {
                                return@withTimeoutOrNull if (active && isCurrentSession(deviceMac, bleClient, probeEpoch)) {
                                    currentFile
                                } else {
                                    null
                                }
                            }
                        }
                        @Suppress("UNREACHABLE_CODE")
                        null
                    }
                }
                // Evidence is true only for the file the device reported as uploading; for
                // example, if it reported a.wav, b.wav is checked with false.
                val defer = route.skipWithEvidence(uploadFile == file.fileName)
                if (defer) skip += file.fileName
            }
            // A final recheck, including the manager's client identity, drops results gathered
            // across a reconnect.
            if (!matchesConnectedDevice(deviceMac) ||
                manager.bleClient !== bleClient ||
                bleClient.currentSessionEpoch() != probeEpoch
            ) {
                return@withTap null
            }
            skip
        }
        if (cellularRequested == null) {
            unsupportedSessionEpoch = probeEpoch
            cellularLog("event=filemode_unsupported epoch=$probeEpoch 自动导入回退到现有行为")
            return files
        }
        if (cellularRequested.isEmpty()) return files

        cellularLog(
            "event=filemode_skip count=${cellularRequested.size}/${files.size} " +
                "files=${cellularRequested.map { DiagnosticToken.fileToken(it) }}"
        )
        // For example, five files with two names in the skip set leave three files for import.
        return files.filterNot { it.fileName in cellularRequested }
    }

    private fun isCurrentSession(deviceMac: String?, bleClient: BleClient, probeEpoch: Long): Boolean {
        return canProbe() &&
            matchesConnectedDevice(deviceMac) &&
            manager.bleClient === bleClient &&
            bleClient.currentSessionEpoch() == probeEpoch
    }

    private fun matchesConnectedDevice(deviceMac: String?): Boolean {
        // A null or blank target never matches. Addresses are compared after normalization and
        // without regard to case.
        val target = DeviceBindingState.normalizeMac(deviceMac.orEmpty()).takeIf { it.isNotBlank() } ?: return false
        val connected = DeviceBindingState.normalizeMac(manager.pairedDeviceAddress.orEmpty())
        return connected.isNotBlank() && connected.equals(target, ignoreCase = true)
    }

    private suspend fun awaitRoute(
        signals: Channel<BleControlSession.Signal>,
        fileName: String
    ): CellularBleProtocol.FileRoute? {
        return withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
            while (true) {
                // Notifications that do not parse, or that name another file, are ignored; only
                // Failed or the timeout end the wait early.
                when (val signal = signals.receive()) {
                    BleControlSession.Signal.Failed -> return@withTimeoutOrNull null
                    is BleControlSession.Signal.Notify -> CellularBleProtocol.parseFileRoute(signal.text)
                        ?.takeIf { it.fileName == fileName }
                        ?.let { return@withTimeoutOrNull it }
                }
            }
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }

    private companion object {
        /**
         * Applied separately to each file's route reply and to the upload query.
         */
        const val RESPONSE_TIMEOUT_MS = 2_000L
    }
}
