package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.UUID

/**
 * One deletion pass of [DeviceDeletionCoordinator.runPass]: the runner works through the queued
 * deletions of the connected device over its BLE control link. Without a ready link there is
 * nothing to send to, and the pass ends at once.
 */
internal suspend fun FileSyncCoordinator.runDeviceDeletionPass() {
    val coordinator = deletionCoordinator
    val account = coordinator.currentAccount() ?: return
    val manager = BleDeviceManager.getInstance(context)
    val ble = manager.getBleClient() ?: return
    val device = manager.activeDeviceRef.value ?: return
    if (!manager.isControlLinkReady()) return
    val scope = DeviceDeletionSendScope(account, device.type, device.mac, ble.currentSessionEpoch())
    val catalog = DeletionCatalogPort(this, scope, coordinator, account, ble, device.mac)
    val port = BleDeviceDeletionPort(
        ble = ble,
        expectedScope = scope,
        currentGate = { deletionGate() },
        permitsQueuedWrite = { deletionGate() == DeviceDeletionSendGate(scope, null) },
        enumerate = { target -> catalog(target) },
    )
    DeviceDeletionRunner(coordinator.repository, coordinator::verifyCardState, coordinator::verifyTaskCopy).run(port)
}

/** The scope a deletion may be sent under now, and what blocks it: a lost link, a recording or a transfer. */
internal fun FileSyncCoordinator.deletionGate(): DeviceDeletionSendGate {
    val manager = BleDeviceManager.getInstance(context)
    val account = deletionCoordinator.currentAccount()
    val ble = manager.getBleClient()
    val device = manager.activeDeviceRef.value
    val scope = if (account != null && ble != null && device != null) {
        DeviceDeletionSendScope(account, device.type, device.mac, ble.currentSessionEpoch())
    } else {
        null
    }
    val block = when {
        scope == null || !manager.isControlLinkReady() -> DeviceDeletionBlock.OFFLINE
        isRecordingInProgress() -> DeviceDeletionBlock.RECORDING
        isFileTransferChannelBusy() -> DeviceDeletionBlock.IMPORT
        else -> null
    }
    return DeviceDeletionSendGate(scope, block)
}

/**
 * Reads [target]'s directory from the device for a deletion of [expected]: the MR20's catalog over
 * BLE, another recorder's directory listing. Null when the listing failed.
 */
internal suspend fun FileSyncCoordinator.catalogForDeletion(
    target: DeviceDeletionTarget,
    expected: DeviceDeletionSendScope,
): DeviceDeletionCatalogEvidence? {
    if (expected.deviceType != DeviceType.MR20) {
        // Other recorders answer the file list of one directory over their control link.
        val outcome = fileSyncManager.deviceFileCatalog.scanDirectoriesWithOutcome(listOf(target.directory))
            .firstOrNull { it.dir == target.directory } ?: return null
        return DeviceDeletionCatalogEvidence(
            ownerFingerprint = expected.account.ownerFingerprint,
            deviceType = expected.deviceType,
            deviceMac = expected.deviceMac,
            sessionEpoch = expected.sessionEpoch,
            scanId = UUID.randomUUID().toString(),
            complete = outcome.collectResult == DirectoryFrameMatcher.DirCollectResult.COMPLETE,
            directory = outcome.dir,
            files = outcome.files.map { file ->
                DeviceDeletionTarget(
                    expected.deviceType,
                    expected.deviceMac,
                    SyncedDeviceFileStore.buildKey(expected.deviceMac, file.dir, file.fileName),
                    file.dir,
                    file.fileName,
                    file.duration.toLong(),
                    file.catalogSizeBytes,
                    file.catalogSizeBytes == 0L,
                )
            },
        )
    }
    val scope = Mr20CatalogScope(
        expected.account.generation,
        DeviceRef(expected.deviceMac, DeviceType.MR20),
        expected.sessionEpoch,
        1L,
    )
    val result = mr20CatalogSource.enumerateDirectories(scope, listOf(target.directory))
    val snapshot = (result as? Mr20CatalogResult.Success)?.snapshot ?: return null
    val directory = snapshot.directories.firstOrNull { it.name == target.directory } ?: return null
    return DeviceDeletionCatalogEvidence(
        ownerFingerprint = expected.account.ownerFingerprint,
        deviceType = expected.deviceType,
        deviceMac = expected.deviceMac,
        sessionEpoch = expected.sessionEpoch,
        scanId = UUID.randomUUID().toString(),
        complete = true,
        directory = directory.name,
        files = directory.files.map { file ->
            DeviceDeletionTarget(
                expected.deviceType,
                expected.deviceMac,
                SyncedDeviceFileStore.buildKey(expected.deviceMac, file.directory, file.name),
                file.directory,
                file.name,
                file.timeSeconds,
                file.sizeBytes,
                file.sizeBytes == 0L,
            )
        },
    )
}
