/*
 * Deletes a batch of device files one at a time through the port, then reads each touched
 * directory's catalog once and reconciles every sent file against it to decide whether it was
 * deleted, rejected or is unknown. Before every send and catalog read, the port's gate must still
 * report this scope with no block. Files that were never sent are returned as remaining.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object DeviceManualDeletion {
    suspend fun delete(
        files: List<DeviceFileSyncManager.DeviceFile>,
        scope: DeviceDeletionSendScope,
        port: DeviceDeletionPort,
        onVerifying: (Int, Int) -> Unit = { _, _ -> },
        onProgress: (Int, Int, String) -> Unit,
    ): DeviceFileDeleteReport {
        // Each target's key is built from the MAC, directory and file name, and a zero catalog
        // size is passed as the final flag.
        val targets = files.map { file ->
            DeviceDeletionTarget(
                scope.deviceType,
                scope.deviceMac,
                SyncedDeviceFileStore.buildKey(scope.deviceMac, file.dir, file.fileName),
                file.dir,
                file.fileName,
                file.duration.toLong(),
                file.catalogSizeBytes,
                file.catalogSizeBytes == 0L,
            )
        }
        // An invalid target or a repeated key (the same directory and name twice) fails the whole
        // batch before anything is sent.
        require(targets.all { it.isValid() } && targets.map { it.deviceFileKey }.toSet().size == targets.size) {
            "文件信息已失效，请刷新后重试"
        }
        val sent = mutableListOf<Pair<DeviceDeletionTarget, DeviceDeletionReceipt>>()
        for (target in targets) {
            // Cancellation is checked between files, so a cancelled job sends nothing more.
            currentCoroutineContext().ensureActive()
            port.beginTarget(target)
            val before = port.gate()
            if (before != DeviceDeletionSendGate(scope, null)) {
                DeviceDeletionLog.w("即时删除停止：block=${before.block} sessionCurrent=${before.scope == scope}")
                break
            }
            // When the port invokes this check, it re-tests cancellation and the gate, then also
            // requires the port-supplied condition.
            val receipt = port.send(target) {
                currentCoroutineContext().ensureActive()
                port.gate() == DeviceDeletionSendGate(scope, null) && it()
            }
            DeviceDeletionLog.i("即时删除回执：file=${DeviceDeletionLog.token(target)} receipt=$receipt")
            // A NOT_SENT file is not recorded, so it falls into the remaining list.
            if (receipt == DeviceDeletionReceipt.NOT_SENT) break
            sent += target to receipt
            onProgress(sent.size, files.size, target.wireName)
            // A REJECTED or UNKNOWN receipt is recorded but stops the batch; only ACKNOWLEDGED
            // continues.
            if (receipt != DeviceDeletionReceipt.ACKNOWLEDGED) break
        }
        // Three sent files in two directories give two catalog reads, reported as 1/2 then 2/2.
        val directories = sent.map { it.first }.distinctBy { it.directory }
        val catalogs = directories.mapIndexed { index, target ->
            onVerifying(index + 1, directories.size)
            port.beginTarget(target)
            val catalog =
                try {
                    if (port.gate() == DeviceDeletionSendGate(scope, null)) {
                        port.catalog(target)
                    } else {
                        null
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    DeviceDeletionLog.w("即时删除目录核对失败：exception=${error.javaClass.simpleName}")
                    null
                }
            target.directory to catalog
        }.toMap()
        // Sent targets are a prefix of files in the same order, so the index maps each one back to
        // its file.
        val outcomes = sent.mapIndexed { index, (target, receipt) ->
            // Catalog evidence only counts while the session scope is still the current one
            val currentCatalog =
                catalogs[target.directory]?.takeIf {
                    port.gate().scope == scope
                }
            val state = currentCatalog?.let {
                target.reconcile(it, scope.account.ownerFingerprint, scope.sessionEpoch)
            }
            val outcome =
                if (state == DeviceDeletionReconciliation.ABSENT) {
                    DeleteOutcome.DELETED
                } else if (state == DeviceDeletionReconciliation.PRESENT &&
                    receipt == DeviceDeletionReceipt.REJECTED
                ) {
                    DeleteOutcome.REJECTED
                } else {
                    DeleteOutcome.OUTCOME_UNKNOWN
                }
            DeviceFileDeleteResult(files[index], outcome)
        }
        // The last flag is true when any receipt was UNKNOWN.
        return DeviceFileDeleteReport(
            outcomes,
            files.drop(sent.size),
            sent.any { it.second == DeviceDeletionReceipt.UNKNOWN },
        )
    }
}
