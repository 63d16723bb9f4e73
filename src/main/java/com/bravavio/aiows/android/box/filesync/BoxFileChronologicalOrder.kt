/*
 * Puts device files and ledger entries into one chronological order by building a comparable key
 * for each item. The timestamp parsed from the file name ranks first, then normalized directory,
 * trimmed file name and a stable identity break ties. Both sort functions feed the same orderKey,
 * so a device listing and stored ledger rows rank the same way.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

object BoxFileChronologicalOrder {

    /**
     * When dir is blank, the directory is the part of fullPath before the last slash. For example,
     * "a/b/REC.wav" gives "a/b", and a path with no slash gives "". The input list is left as is
     * and a sorted copy is returned.
     */
    fun sortDeviceFiles(files: List<DeviceFileSyncManager.DeviceFile>): List<DeviceFileSyncManager.DeviceFile> {
        return files.sortedWith(compareBy { file ->
            orderKey(
                fileName = file.fileName,
                directory = file.dir.ifBlank { file.fullPath.substringBeforeLast('/', "") },
                stableIdentity = file.fullPath.normalizePath()
            )
        })
    }

    fun sortLedgerEntries(entries: List<CardFileInfoEntity>): List<CardFileInfoEntity> {
        return entries.sortedWith(compareBy { entity ->
            val directory = entity.deviceDir?.takeIf { it.isNotBlank() }
                ?: entity.audioFilePath?.substringBeforeLast('/', "")
                ?: ""
            // When deviceFileKey is blank, the identity joins the non-blank mac, recordingId and a
            // positive id with "/". For example, mac "M", null recordingId and id 7 give "M/7".
            // Ids of zero or less are dropped.
            val stableIdentity = entity.deviceFileKey?.takeIf { it.isNotBlank() }
                ?: listOf(entity.deviceMac, entity.recordingId, entity.id.takeIf { it > 0L }?.toString())
                    .filterNotNull()
                    .filter { it.isNotBlank() }
                    .joinToString("/")
            orderKey(
                fileName = entity.fileName,
                directory = directory,
                stableIdentity = stableIdentity
            )
        })
    }

    fun orderTime(fileName: String): Long? = DateFormatter.parseFileNameToEpochMs(fileName)

    // Files whose name carries no parsable timestamp sort after all timestamped ones.
    private fun orderKey(
        fileName: String,
        directory: String,
        stableIdentity: String
    ): OrderKey {
        // Long.MAX_VALUE only fills the epoch slot. Keys without a timestamp already differ on
        // invalidTimestamp, so among themselves they are ordered by directory, name and identity.
        val epochMs = orderTime(fileName)
        return OrderKey(
            invalidTimestamp = if (epochMs == null) 1 else 0,
            epochMs = epochMs ?: Long.MAX_VALUE,
            directory = directory.normalizePath(),
            fileName = fileName.trim(),
            stableIdentity = stableIdentity.trim()
        )
    }

    /**
     * Backslashes become slashes before the outer slashes are trimmed, so "\\a\\b\\" and "a/b"
     * compare equal.
     */
    private fun String.normalizePath(): String =
        replace('\\', '/').trim().trim('/')

    private data class OrderKey(
        val invalidTimestamp: Int,
        val epochMs: Long,
        val directory: String,
        val fileName: String,
        val stableIdentity: String
    ) : Comparable<OrderKey> {
        // The argument order sets the sort priority, so reordering these properties changes the
        // resulting order.
        override fun compareTo(other: OrderKey): Int = compareValuesBy(
            this,
            other,
            OrderKey::invalidTimestamp,
            OrderKey::epochMs,
            OrderKey::directory,
            OrderKey::fileName,
            OrderKey::stableIdentity
        )
    }
}
