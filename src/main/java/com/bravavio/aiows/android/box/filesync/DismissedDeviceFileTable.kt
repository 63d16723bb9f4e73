/*
 * Keeps a JSON list of dismissed device files, keyed by device MAC, directory and file name,
 * behind injected read and write functions. Each public method is synchronized, reloads the stored
 * text, changes the list through DismissedDeviceFileStore and writes the whole list back. Text
 * that fails to parse or validate is copied once to quarantine and reported. After that,
 * snapshots, marking and removal treat it as an empty table, while the automatic snapshot and
 * local-discard paths get null and back off.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.utils.keepUnreadableOnce

class DismissedDeviceFileTable(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val readQuarantine: () -> String,
    private val writeQuarantine: (String) -> Unit,
    private val onUnreadable: (Throwable, Int, Boolean) -> Unit = { _, _, _ -> },
    private val onWriteFailed: (Throwable) -> Unit = {},
    private val durableWrite: (String) -> Boolean = { false },
) {
    private val gson = Gson()

    @Synchronized
    fun keySnapshot(): Set<String> = loadAll().mapTo(HashSet()) { it.key }

    /**
     * Returns null when the stored table cannot be read.
     */
    @Synchronized
    fun automaticKeySnapshot(): Set<String>? = loadAllOrNull()?.mapTo(HashSet()) { it.key }

    @Synchronized
    fun markDismissed(deviceMac: String, files: List<DeviceFileSyncManager.DeviceFile>, now: Long) {
        var entries = loadAll()
        files.forEach { file ->
            entries = DismissedDeviceFileStore.upsert(
                entries,
                DismissedDeviceFileStore.Entry(
                    key = SyncedDeviceFileStore.buildKey(deviceMac, file.dir, file.fileName),
                    deviceMac = deviceMac,
                    dir = file.dir,
                    fileName = file.fileName,
                    dismissedAt = now,
                ),
            )
        }
        // The list is written once after all upserts. If the stored text was unreadable, loadAll
        // gave an empty list and this write replaces that text.
        saveAll(entries)
    }

    @Synchronized
    fun markLocalCopyDiscarded(
        deviceMac: String,
        file: DeviceFileSyncManager.DeviceFile,
        now: Long,
        capacity: Int,
    ): Boolean {
        // An unreadable table makes this return false instead of overwriting the stored text with
        // a new list.
        val entries = loadAllOrNull() ?: return false
        val key = SyncedDeviceFileStore.buildKey(deviceMac, file.dir, file.fileName)
        // Capacity limits only new keys. With capacity 3 and 3 stored entries, a key already
        // present is still updated, but a new key is rejected.
        if (entries.none { it.key == key } && entries.size >= capacity) return false
        val written = try {
            // durableWrite defaults to returning false, so without a supplied writer this method
            // always reports failure.
            durableWrite(
                gson.toJson(
                    DismissedDeviceFileStore.upsert(
                        entries,
                        DismissedDeviceFileStore.Entry(
                            key = key,
                            deviceMac = deviceMac,
                            dir = file.dir,
                            fileName = file.fileName,
                            dismissedAt = now,
                        ),
                    ),
                ),
            )
        } catch (error: Exception) {
            false
        }
        // Success needs a true write result and the key found again on a fresh read, so an
        // unconfirmed write yields false.
        return written && loadAllOrNull()?.any { it.key == key } == true
    }

    @Synchronized
    fun removeDismissed(deviceMac: String, files: List<DeviceFileSyncManager.DeviceFile>) {
        val keys = files.mapTo(HashSet()) { SyncedDeviceFileStore.buildKey(deviceMac, it.dir, it.fileName) }
        saveAll(DismissedDeviceFileStore.removeKeys(loadAll(), keys))
    }

    @Synchronized
    fun clear() {
        // Both texts are emptied, and blank text later loads as an empty list. Exceptions from
        // these writes are not caught here.
        write("")
        writeQuarantine("")
    }

    private fun loadAll(): List<DismissedDeviceFileStore.Entry> =
        loadAllOrNull().orEmpty()

    private fun loadAllOrNull(): List<DismissedDeviceFileStore.Entry>? {
        val raw = read()
        // Blank text counts as an empty table rather than unreadable data, so nothing is
        // quarantined.
        if (raw.isBlank()) return emptyList()
        return try {
            gson.fromJson<List<DismissedDeviceFileStore.Entry>>(
                raw,
                object : TypeToken<List<DismissedDeviceFileStore.Entry>>() {}.type,
            ).requireValid()
        } catch (error: Exception) {
            // Keep the unreadable bytes once in quarantine and report them.
            val keptUnreadableBytes = keepUnreadableOnce(
                raw = raw,
                readQuarantine = readQuarantine,
                writeQuarantine = writeQuarantine,
            )
            if (keptUnreadableBytes != null) {
                // The report runs only when keepUnreadableOnce returns a value. Its exceptions are
                // swallowed so that loading still yields null.
                runCatching { onUnreadable(error, raw.length, keptUnreadableBytes) }
            }
            null
        }
    }

    // Gson can produce a null list or null elements despite the declared type. Each failed check
    // throws into loadAllOrNull's catch, so one bad entry rejects the whole text.
    private fun List<DismissedDeviceFileStore.Entry?>?.requireValid(): List<DismissedDeviceFileStore.Entry> {
        val entries = requireNotNull(this)
        entries.forEach { entry ->
            require(entry != null)
            require(!entry.key.isNullOrBlank())
            require(!entry.deviceMac.isNullOrBlank())
            require(!entry.dir.isNullOrBlank())
            require(!entry.fileName.isNullOrBlank())
            // A stored key must equal the key rebuilt from its own fields.
            require(entry.key == SyncedDeviceFileStore.buildKey(entry.deviceMac, entry.dir, entry.fileName))
        }
        // The checks above already exclude nulls, so filterNotNull only narrows the type.
        return entries.filterNotNull()
    }

    private fun saveAll(entries: List<DismissedDeviceFileStore.Entry>) {
        try {
            write(gson.toJson(entries))
        } catch (error: Exception) {
            // Exceptions from the reporter are swallowed, so a failing callback cannot break the
            // caller.
            runCatching { onWriteFailed(error) }
        }
    }
}
