/*
 * Keeps the dismissed device files, keyed by the stable key built from device MAC, directory and
 * file name. Pure helpers work on a list passed in, while the other methods go through one private
 * DismissedDeviceFileTable that reads and writes shared preferences through
 * DeviceTransferLocalTestMode, with a separate quarantine slot. A null or empty MAC makes most
 * entry points return early with no change, an empty set or the input unfiltered. The
 * automatic-transfer check fails closed when the table gives no snapshot.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Merges newly dismissed device file keys with the persisted list, keeping at most [MAX_ENTRIES]
 * newest rows by [Entry.dismissedAt].
 */
object DismissedDeviceFileStore {

    private const val TAG = "DismissedDeviceFileStore"

    data class Entry(
        val key: String,
        val deviceMac: String,
        val dir: String,
        val fileName: String,
        val dismissedAt: Long,
    )

    private const val MAX_ENTRIES = 2000

    fun upsert(entries: List<Entry>, newEntry: Entry): List<Entry> {
        // Dropping any row with the same key first makes this a replace, not a duplicate, and the
        // new entry always ends up last in the merged list.
        val filtered = entries.filter { it.key != newEntry.key }
        val merged = filtered + newEntry
        // At or under the cap the existing order is kept and nothing is sorted.
        if (merged.size <= MAX_ENTRIES) {
            return merged
        }
        // Over the cap the list is reordered newest first and trimmed. For example, 2001 rows lose
        // the one with the smallest dismissedAt, which can be newEntry itself if its timestamp is
        // the oldest.
        return merged.sortedByDescending { it.dismissedAt }.take(MAX_ENTRIES)
    }

    /**
     * Removes the given stable keys from persisted rows.
     */
    fun removeKeys(entries: List<Entry>, keys: Set<String>): List<Entry> {
        return entries.filter { it.key !in keys }
    }

    fun containsKey(entries: List<Entry>, key: String): Boolean {
        return entries.any { it.key == key }
    }

    /** Uses the stable key from [SyncedDeviceFileStore.buildKey]. */
    fun isDismissed(entries: List<Entry>, deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): Boolean {
        val mac = deviceMac.orEmpty()
        // Without a MAC no stable key can be built, so the file is never reported as dismissed.
        if (mac.isEmpty()) return false
        val key = SyncedDeviceFileStore.buildKey(mac, file.dir, file.fileName)
        return containsKey(entries, key)
    }

    /**
     * The read and write lambdas use the plain slot, and the quarantine lambdas use a second slot.
     * onUnreadable logs at warning level when hasBackup is true and at error level otherwise,
     * including the string length and a redacted decode failure. Write failures are only logged.
     */
    private val table = DismissedDeviceFileTable(
        read = {
            DeviceTransferLocalTestMode.readCardMetadata("dismissed_device_files") {
                SharedPreferencesUtil.dismissedDeviceFiles
            }
        },
        write = { value ->
            DeviceTransferLocalTestMode.writeCardMetadata("dismissed_device_files", value) {
                SharedPreferencesUtil.dismissedDeviceFiles = it
            }
        },
        readQuarantine = {
            DeviceTransferLocalTestMode.readCardMetadata("dismissed_device_files_quarantine") {
                SharedPreferencesUtil.getString("dismissed_device_files_quarantine", "")
            }
        },
        writeQuarantine = { value ->
            DeviceTransferLocalTestMode.writeCardMetadata("dismissed_device_files_quarantine", value) {
                SharedPreferencesUtil.putString("dismissed_device_files_quarantine", it)
            }
        },
        onUnreadable = { t, len, hasBackup ->
            val msg = "解析已跳过登记表失败,列表按空处理且AUTO拒绝(len=$len): ${LogRedact.decodeFailure(t, Entry::class.java)}"
            if (hasBackup) Log.w(TAG, "$msg;原串已留底") else Log.e(TAG, "$msg;留底失败,原串将被下一次写入覆盖")
        },
        onWriteFailed = { t -> Log.w(TAG, "写入已跳过登记表失败,忽略: ${t.message}") },
        durableWrite = { value ->
            DeviceTransferLocalTestMode.commitCardMetadata("dismissed_device_files", value)
        },
    )

    /** Persisted dismissed stable keys; empty when [deviceMac] is null or empty. */
    fun dismissedKeySnapshot(deviceMac: String?): Set<String> {
        val mac = deviceMac.orEmpty()
        // With no MAC this returns an empty set without reading the table.
        if (mac.isEmpty()) return emptySet()
        return table.keySnapshot()
    }

    /**
     * Returns true when [fileKey] is not blank and absent from the table's
     * automatic key snapshot.
     *
     * Fails closed: a null snapshot (decode/IO failure) rejects AUTO.
     */
    fun automaticFileAllowed(fileKey: String): Boolean {
        if (fileKey.isBlank()) return false
        // A null snapshot, from a decode or IO failure, returns false, so any key is refused
        // rather than allowed.
        val blocked = table.automaticKeySnapshot() ?: return false
        return fileKey !in blocked
    }

    fun filterNotDismissed(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
    ): List<DeviceFileSyncManager.DeviceFile> {
        val mac = deviceMac.orEmpty()
        // With no MAC the input list is returned as is, since no keys can be matched.
        if (mac.isEmpty()) return files
        val dismissed = dismissedKeySnapshot(mac)
        return files.filterNot { file ->
            SyncedDeviceFileStore.buildKey(mac, file.dir, file.fileName) in dismissed
        }
    }

    fun markDismissed(deviceMac: String?, files: List<DeviceFileSyncManager.DeviceFile>) {
        val mac = deviceMac.orEmpty()
        // An empty file list returns early, so the table is not touched.
        if (mac.isEmpty() || files.isEmpty()) return
        // One timestamp is taken here and passed for the whole batch.
        table.markDismissed(mac, files, System.currentTimeMillis())
    }

    /**
     * Records in the table that the local copy of [file] was discarded, stamped with the
     * current time and capped at [MAX_ENTRIES] rows.
     */
    internal fun markLocalCopyDiscarded(deviceMac: String, file: DeviceFileSyncManager.DeviceFile): Boolean =
        table.markLocalCopyDiscarded(deviceMac, file, System.currentTimeMillis(), MAX_ENTRIES)

    fun removeDismissed(deviceMac: String?, files: List<DeviceFileSyncManager.DeviceFile>) {
        val mac = deviceMac.orEmpty()
        // Same early return as markDismissed.
        if (mac.isEmpty() || files.isEmpty()) return
        table.removeDismissed(mac, files)
    }

    fun clear() {
        table.clear()
    }
}
