/*
 * Looks up the server-side state of device files in shards and returns it keyed by each file's
 * device-file key. fetchStatuses turns each file into a request item with buildItem and splits the
 * items with DeviceFileStatusSharding. It reads each shard through ReimportStatusRead and copies
 * the returned fields into DeviceFileRemoteState entries. By default a failed or rejected shard is
 * logged and skipped, so the map may cover only some of the files. With requireComplete, any
 * failure or missing key throws instead.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode

import java.io.IOException
import java.util.concurrent.CancellationException

object DeviceFileRemoteStatusRepository {
    private const val TAG = "DeviceFileRemoteStatus"

    /**
     * Returns an empty map without any network call when the MAC is null or empty or the file list
     * is empty. In local test mode it also returns empty, or throws IOException when
     * requireComplete is set, so a strict check fails instead of passing on no data.
     */
    suspend fun fetchStatuses(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
        requireComplete: Boolean = false,
        accountEpoch: AccountEpochToken? = null,
        useReimportV2: Boolean = false,
    ): Map<String, DeviceFileRemoteState> {
        if (DeviceTransferLocalTestMode.enabled) {
            if (requireComplete) throw IOException("local transfer test parks remote status evidence")
            return emptyMap()
        }
        if (deviceMac.isNullOrEmpty() || files.isEmpty()) return emptyMap()
        // Files that produce the same key collapse into one entry, and associateBy keeps the last
        // of them, so only one request item is sent per key.
        val byKey = files.associateBy { SyncedDeviceFileStore.buildKey(deviceMac, it.dir, it.fileName) }
        val items = byKey.map { (key, f) -> buildItem(key, deviceMac, f) }
        if (items.isEmpty()) return emptyMap()
        val result = HashMap<String, DeviceFileRemoteState>()
        // 显式要求 v2，或整批文件名都能解析为 MR20 会话文件时，按 v2 方式读取状态。
        fun canonicalBatch(batch: List<DeviceFileStatusRequest.Item>) = useReimportV2 ||
            batch.all { Mr20SessionFile.parse(it.fileName) != null }
        // The v2 choice is made per shard, so one call can mix v2 and non-v2 reads. In lenient
        // mode, statuses already gathered from earlier shards survive a later shard's failure.
        DeviceFileStatusSharding.shard(items).forEach { batch ->
            try {
                val resp = ReimportStatusRead.read(
                    ApiClient.apiService,
                    DeviceFileStatusRequest(batch),
                    accountEpoch,
                    canonicalBatch(batch),
                )
                if (resp.success) {
                    // Statuses without a key are dropped. A key returned again by a later shard
                    // overwrites the earlier entry.
                    resp.data.orEmpty().forEach { status ->
                        val deviceFileKey = status.deviceFileKey ?: return@forEach
                        result[deviceFileKey] = DeviceFileRemoteState(
                            status = DeviceFileRemoteStatus.fromWire(status.status),
                            cardId = status.cardId,
                            objectKey = status.objectKey,
                            fileSize = status.fileSize,
                            cardDeleted = status.cardDeleted,
                            recordingSessionManifest = status.recordingSessionManifest,
                            memberTranscriptionState = status.memberTranscriptionState,
                            sourceInstanceLocator = status.sourceInstanceLocator,
                            instanceLocator = status.instanceLocator,
                            sourceCardId = status.sourceCardId,
                            sourceReference = status.sourceReference,
                            sourceLocator = status.sourceLocator,
                            confirmationLocked = status.confirmationLocked,
                            confirmationManifestHash = status.confirmationManifestHash,
                            awaitingAudio = status.awaitingAudio,
                            accepted = status.accepted,
                            recordingInstanceManifest = status.recordingInstanceManifest,
                        )
                    }
                } else if (requireComplete) {
                    // This is thrown inside the try, so it reaches the generic catch below and is
                    // rethrown there because requireComplete is true.
                    throw IllegalStateException("device status verification rejected")
                } else {
                    // success=false 时跳过该分片，降级为本地判断。
                    Log.w(TAG, "设备文件状态查询业务失败(success=false)，跳过该分片(${batch.size} key)，降级本地")
                }
            } catch (e: CancellationException) {
                // 取消不能被吞掉，继续向上抛出。
                throw e
            } catch (e: Exception) {
                // In strict mode, the first failing shard aborts the whole call and later shards
                // are never read.
                if (requireComplete) throw e
                Log.w(TAG, "设备文件状态查询分片失败(${batch.size} key)，降级本地: ${e.message}")
            }
        }
        // A successful response can still omit keys, so every requested key must have an entry.
        // For example, three items with two statuses returned throws. Extra keys returned by the
        // server stay in the result unchecked.
        if (requireComplete) {
            items.forEach { item ->
                if (!result.containsKey(item.deviceFileKey)) {
                    throw IllegalStateException("device status verification incomplete")
                }
            }
        }
        return result
    }

    /**
     * The recording id and the sent file name are derived from the raw file name. The size is the
     * catalog size when present and non-negative; otherwise it is duration times 32000 divided by
     * 8, so a duration of 10 gives 40000.
     */
    private fun buildItem(
        deviceFileKey: String,
        deviceMac: String,
        file: DeviceFileSyncManager.DeviceFile,
    ): DeviceFileStatusRequest.Item {
        return DeviceFileStatusRequest.Item(
            deviceFileKey = deviceFileKey,
            deviceMac = deviceMac,
            dir = file.dir,
            recordingId = SyncedDeviceFileStore.recordingId(file.fileName),
            fileName = BoxFileIdentity.audioFileName(file.fileName),
            fileSize = file.catalogSizeBytes?.takeIf { it >= 0 } ?: (file.duration.toLong() * 32000 / 8),
            duration = file.duration,
        )
    }
}
