/*
 * Answers whether a device file was already imported by looking up its normalized device-file key
 * in an immutable key set built from ledger rows. load reads every ledger row. Without
 * requireLocalCopy it counts them all; otherwise it keeps only this device's rows owned by the
 * current account whose stored audio path has a verifying original proof.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File
import java.util.Locale

class LocalImportedDeviceFiles private constructor(private val keys: Set<String>) {
    fun contains(deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): Boolean {
        // A key that is missing or fails normalization yields false instead of throwing.
        val key = BoxFileIdentity.deviceFileKey(deviceMac, file.dir, file.fileName)
            ?.let(::normalizeKey)
            ?: return false
        return key in keys
    }

    companion object {
        /**
         * Returned by load when there is no current account, so contains is then always false.
         */
        val EMPTY = LocalImportedDeviceFiles(emptySet())

        fun fromLedger(rows: Iterable<CardFileInfoEntity>): LocalImportedDeviceFiles {
            // Rows with missing or malformed keys are dropped, and duplicate keys collapse into
            // one entry.
            val keys = rows.mapNotNull { row ->
                BoxFileIdentity.fromEntity(row).deviceFileKey?.let(::normalizeKey)
            }.toSet()
            return LocalImportedDeviceFiles(keys)
        }

        /**
         * Builds the set from only those rows for which [verifies] returns true.
         */
        internal suspend fun fromVerifiedLedger(
            rows: Iterable<CardFileInfoEntity>,
            verifies: suspend (CardFileInfoEntity) -> Boolean,
        ): LocalImportedDeviceFiles {
            // verifies is awaited once per row, in order.
            val verifiedRows = rows.filter { verifies(it) }
            return fromLedger(verifiedRows)
        }

        internal suspend fun load(
            context: Context,
            requireLocalCopy: Boolean,
            deviceMac: String,
        ): LocalImportedDeviceFiles {
            val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
            val rows = dao.queryAll()
            // Without requireLocalCopy, rows from every device and owner count as imported.
            if (!requireLocalCopy) return fromLedger(rows)
            val coordinator = FileSyncCoordinator.getInstance(context).deletionCoordinator
            val account = coordinator.currentAccount() ?: return EMPTY
            // The MAC comparison ignores case.
            val deviceRows = rows.filter { it.deviceMac.equals(deviceMac, ignoreCase = true) }
            return fromVerifiedLedger(deviceRows) { row ->
                val deviceFileKey = row.deviceFileKey
                val sourceDeviceType = row.sourceDeviceType
                if (
                    deviceFileKey == null ||
                    sourceDeviceType == null ||
                    row.ownerFingerprint != account.ownerFingerprint
                ) return@fromVerifiedLedger false
                val path = row.audioFilePath
                if (path.isNullOrBlank()) return@fromVerifiedLedger false
                // A row is kept only when a proof is found. The path is canonicalized before the
                // lookup.
                coordinator.persistence.originalProofForPath(
                    owner = account.ownerFingerprint,
                    deviceType = sourceDeviceType,
                    key = deviceFileKey,
                    canonicalPath = File(requireNotNull(row.audioFilePath)).canonicalPath,
                ) { candidate -> coordinator.verifies(candidate, account) } != null
            }
        }

        private fun normalizeKey(key: String): String? {
            // With limit 3, "aa:bb/dir/x/y" splits into "aa:bb", "dir" and "x/y", giving
            // "AA:BB/dir/x/y". "a//b" has a blank part and gives null.
            val parts = key.split('/', limit = 3)
            if (parts.size != 3 || parts.any { it.isBlank() }) return null
            return "${parts[0].uppercase(Locale.ROOT)}/${parts[1]}/${parts[2]}"
        }
    }
}
