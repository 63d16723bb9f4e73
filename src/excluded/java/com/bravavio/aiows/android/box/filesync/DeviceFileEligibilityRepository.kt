/*
 * Collects evidence about one device's files from several stores and repositories, then hands it
 * to DeviceFileEligibility.derive to classify each file. derive reads checked recoveries, the
 * active import task, deletion intents that occupy a file, the account-scoped local-only setting,
 * cached catalog facts, synced keys, dismissed keys and cached remote statuses.
 * refreshRemoteEvidence fills that remote-status cache ahead of time and restores imported
 * markers. Both methods share the singleton repositories and stores, keyed by device MAC.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.trans.RecordingAudioSource
import java.util.concurrent.CancellationException

/**
 * 设备文件候选资格的组装入口。
 */
class DeviceFileEligibilityRepository(context: Context) {
    private val appContext = context.applicationContext

    suspend fun derive(
        deviceMac: String?,
        isConnected: Boolean,
        deviceType: DeviceType?,
    ): DeviceFileEligibility.Derived {
        // A null recovery list ends derivation at once with UNKNOWN, before any other source is
        // read.
        val recoveries = ImportTaskRepository.getInstance(appContext).checkedFileRecoveries() ?: return DeviceFileEligibility.Derived.UNKNOWN
        val recoveredFileKeys = recoveries
            .filter { it.deviceType == deviceType && it.deviceMac.equals(deviceMac, ignoreCase = true) }
            .map { it.fileKey }
            .toHashSet()
        // The active task counts only when deviceMac is non-null and matches case-insensitively,
        // so requireNotNull in the mapping below cannot throw.
        val active = ImportTaskRepository.getInstance(appContext).snapshot()
            ?.task
            ?.takeIf { deviceMac != null && it.deviceMac.equals(deviceMac, ignoreCase = true) }
        val activeImportKeys = active?.files?.mapTo(hashSetOf()) { deviceFile ->
            val mac = requireNotNull(deviceMac)
            deviceFile.key(mac)
        } ?: emptySet()
        // Deletion intents whose phase occupies a file are merged into activeImportKeys below, so
        // a file being deleted is treated like one being imported.
        val deleteProtected = FileSyncCoordinator.getInstance(appContext)
            .deletionCoordinator
            .repository
            .refresh()
            .filter { intent ->
                intent.phase.occupiesFile &&
                    intent.target.deviceType == deviceType &&
                    intent.target.deviceMac.equals(deviceMac, ignoreCase = true)
            }
            .mapTo(hashSetOf()) { intent -> intent.target.deviceFileKey }
        // Computed once so the local-file loader and the evidence see the same value.
        val requireLocalCopy = requiresLocalCopy(deviceMac, deviceType)
        return DeviceFileEligibility.derive(
            deviceMac = deviceMac,
            facts = DeviceFileCatalogSnapshotStore.readFacts(appContext, deviceMac),
            evidence = DeviceFileEligibility.Evidence(
                confirmedRemoteKeys = SyncedDeviceFileStore.buildSyncedKeySet(deviceMac),
                localImportedFiles = loadLocalImportedFiles(requireLocalCopy, deviceMac),
                dismissedKeys = DismissedDeviceFileStore.dismissedKeySnapshot(deviceMac),
                remoteStatuses = DeviceFileCatalogSnapshotStore.readRemoteStatuses(appContext, deviceMac),
                activeImportKeys = activeImportKeys + deleteProtected,
                requireLocalCopy = requireLocalCopy,
                recoveredFileKeys = recoveredFileKeys,
            ),
            isConnected = isConnected,
            deviceType = deviceType,
        )
    }

    /**
     * 拉取远端设备文件状态并写入本地快照缓存；
     * 账号未切换时，为远端已确认的文件恢复已导入标记。
     */
    suspend fun refreshRemoteEvidence(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
    ) {
        // A null or blank MAC, an empty file list or no captured account returns before any
        // network call.
        val mac = deviceMac?.takeIf(String::isNotBlank) ?: return
        if (files.isEmpty()) return
        val token = RecordingAudioSource.captureAccount(appContext) ?: return
        // Cancellation is rethrown so the coroutine stops. Any other failure is logged and the
        // method returns, leaving the cached snapshot unchanged.
        val statuses = try {
            DeviceFileRemoteStatusRepository.fetchStatuses(mac, files, token = token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "刷新远端设备文件状态失败，按本地证据继续: ${e.message}")
            return
        }
        if (statuses.isEmpty()) return
        // Statuses are cached under the captured token first. Imported markers are restored only
        // if that token is still the current account after the fetch.
        DeviceFileCatalogSnapshotStore.writeRemoteStates(appContext, mac, statuses, token)
        if (!RecordingAudioSource.isCurrent(appContext, token)) return
        files.forEach { file ->
            val status = statuses[mac.let { SyncedDeviceFileStore.buildKey(it, file.dir, file.fileName) }] ?: return@forEach
            if (status.shouldRestoreImportedMarker()) {
                SyncedDeviceFileStore.markSynced(mac, file)
            }
        }
    }

    private fun requiresLocalCopy(deviceMac: String?, deviceType: DeviceType?): Boolean {
        // The local-only setting is read for the account generation current at call time. With a
        // null MAC, the result is false.
        val epoch = AccountEpochGates.get(appContext).snapshot().generation
        return deviceMac != null && DeviceAutoImportStore.readLocalOnly(
            DeviceRef(deviceMac, deviceType),
            epoch,
        )
    }

    private suspend fun loadLocalImportedFiles(
        requireLocalCopy: Boolean,
        deviceMac: String?,
    ): LocalImportedDeviceFiles = try {
        // On any exception, candidates fall back to EMPTY local evidence. The log call is wrapped
        // so a logging failure cannot replace that fallback.
        LocalImportedDeviceFiles.load(appContext, requireLocalCopy, deviceMac)
    } catch (e: Exception) {
        runCatching {
            Log.w(TAG, "读取本地已导入录音失败，候选降级只依赖其余证据: ${e.message}")
        }
        LocalImportedDeviceFiles.EMPTY
    }

    private companion object {
        private const val TAG = "DeviceFileEligibility"
    }
}
