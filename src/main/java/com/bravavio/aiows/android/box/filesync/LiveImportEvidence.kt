package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.PermissionManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase

/**
 * Answers the import orchestrator's evidence questions from the live link, the device's catalog
 * and the card ledger. The fuller FileSyncEvidenceSource (src/excluded) also weighs local file
 * indexes and MR20 source facts, which are not in the build.
 */
internal class LiveImportEvidence(private val coordinator: FileSyncCoordinator) : ImportTaskOrchestrator.EvidenceSource {
    private val manager: BleDeviceManager get() = BleDeviceManager.getInstance(coordinator.context)

    override fun isDeviceRecording(): Boolean = coordinator.isRecordingInProgress()

    override fun isBleConnected(): Boolean = manager.isConnected

    override fun connectedDeviceMac(): String? = manager.takeIf { it.isConnected }?.pairedDeviceAddress

    /** The MR20's catalog of [dirs] read over BLE now; a HeraClip's file list; null when it cannot be read. */
    override suspend fun deviceFileKeys(deviceType: DeviceType, dirs: List<String>): Set<String>? {
        if (deviceType != DeviceType.MR20) {
            val mac = manager.pairedDeviceAddress ?: return null
            return coordinator.fileSyncManager.checkDeviceFiles().filter { it.dir in dirs }
                .map { SyncedDeviceFileStore.buildKey(mac, it.dir, it.fileName) }.toSet()
        }
        val result = coordinator.mr20CatalogSource.enumerateDirectories(dirs.distinct()) as? Mr20CatalogResult.Success ?: return null
        return Mr20CatalogFactsAdapter.map(result.snapshot)?.takeIf { it.directories == dirs.distinct() }?.catalogFilesByKey?.keys
    }

    /** An MR20 listing that first confirms the old import's exit on the device. */
    override suspend fun recoveryDeviceFileKeys(
        task: ImportTask,
        trigger: ImportTaskReconciler.Trigger,
        stillAdmitted: () -> Boolean,
    ): Set<String>? {
        if (task.deviceType != DeviceType.MR20) return null
        val dirs = task.files.map { it.dir }.distinct()
        val result = coordinator.mr20CatalogSource.enumerateRecoveryDirectories(dirs, stillAdmitted) as? Mr20CatalogResult.Success
            ?: return null
        return Mr20CatalogFactsAdapter.map(result.snapshot)?.takeIf { it.directories == dirs }?.catalogFilesByKey?.keys
    }

    override suspend fun ledgerAudioPath(deviceFileKey: String): String? =
        HeraLedgerDatabase.getInstance(coordinator.context).cardFileInfoEntityDao().queryByDeviceFileKey(deviceFileKey)?.audioFilePath

    override fun oldTransportExited(): Boolean =
        !coordinator.fileSyncManager.isFileTransferChannelBusy && !coordinator.mr20ImportTransport.hasAnyActiveTransfer()

    override fun systemSettingsBlocked(): Boolean = !PermissionManager(coordinator.context).isReadyForBle()
}
