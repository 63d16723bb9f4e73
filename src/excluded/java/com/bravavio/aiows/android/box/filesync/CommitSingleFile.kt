/*
 * Commits one downloaded device file by writing a ledger row for it, optionally routed through the
 * import committer. The writeLedger closure captures every ledger input, so both paths build the
 * same entity and differ only in the committing device id they pass in. With a committing
 * identity, the function builds an imported-recording event and hands commit a callback that
 * forwards to the closure. Without one, it writes directly with a null id, which makes
 * writeLedgerEntry choose the box-file ledger.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

import java.io.File

/**
 * 对单条设备文件执行中立提交编排。
 *
 * ledger 写入收敛在 `writeLedger` 闭包中：有 `committingIdentity` 时经 `importCommitter`
 * 提交并由其回调写入，否则直接写入。
 */
suspend fun commitSingleFile(
    committingIdentity: ImportTaskIdentity?,
    file: DeviceFileSyncManager.DeviceFile,
    deviceReportedSize: Long,
    outputFile: File,
    manager: DeviceFileSyncManager,
    boxIdentity: BoxFileIdentity,
    localTitle: String?,
) {
    val writeLedger: suspend (String?) -> Unit = { committingHeraDeviceId ->
        writeLedgerEntry(
            committingHeraDeviceId = committingHeraDeviceId,
            file = file,
            boxIdentity = boxIdentity,
            outputFile = outputFile,
            committingIdentity = committingIdentity,
            localTitle = localTitle,
            manager = manager,
        )
    }

    if (committingIdentity != null) {
        // requireNotNull throws IllegalArgumentException when no recording id can be derived from
        // the file name, so the commit stops before any ledger write. sizeBytes takes the size
        // reported by the device, not the length of outputFile.
        val event = ImportedRecordingEvent(
            identity = committingIdentity,
            recording = ImportedRecording(
                source = DeviceRef(
                    mac = committingIdentity.deviceMac,
                    deviceType = committingIdentity.deviceType,
                ),
                deviceDir = file.dir,
                deviceFileName = file.fileName,
                recordingId = requireNotNull(BoxFileIdentity.recordingId(file.fileName)),
                null,
                durationSeconds = file.duration,
                sizeBytes = deviceReportedSize,
                localPath = outputFile.absolutePath,
                contentType = "audio/mpeg",
            ),
        )
        // The coordinator is looked up from manager.context on each call, and the output directory
        // passed here is the manager's sync output directory.
        FileSyncCoordinator.getInstance(manager.context)
            .deletionCoordinator
            .importCommitter
            .commit(
                event = event,
                audioOutputDir = manager.syncOutputDir,
            ) { committingHeraDeviceId -> writeLedger(committingHeraDeviceId) }
    } else {
        // A null id here routes writeLedgerEntry to upsertBoxFileLedger.
        writeLedger(null)
    }
}
