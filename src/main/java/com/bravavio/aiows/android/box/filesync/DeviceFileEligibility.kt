/*
 * Sorts a device's file listing into chip buckets and a home-screen auto-import list, using
 * directory facts and sync evidence. derive first requires complete facts; if any directory is
 * still unlisted, it returns UNKNOWN instead of partial counts. For each file, syncStateOf merges
 * the synced, dismissed, local-import and remote-status evidence into one sync state. That state
 * is then bucketed, and countsTowardAutoImport filters it further. pendingFilesFromScan runs the
 * same two private steps on a flat list, so scan results and derived home lists apply identical
 * rules.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceFileChipBuckets
import com.bravavio.aiows.android.box.device.DeviceFileManagerLogic
import com.bravavio.aiows.android.box.device.DeviceFileSyncState
import com.bravavio.aiows.android.box.device.DeviceType

object DeviceFileEligibility {
    /**
     * allDirs null means the directory list is not known yet. A directory counts as listed once it
     * has a key in filesByCompleteDir, even if its file list is empty.
     */
    data class Facts(
        val allDirs: List<String>?,
        val filesByCompleteDir: Map<String, List<DeviceFileSyncManager.DeviceFile>>,
    )

    /**
     * Every field defaults to empty, so Evidence() adds no synced, dismissed, deferred or active
     * keys and no remote statuses.
     */
    data class Evidence(
        val syncedKeys: Set<String> = emptySet(),
        val localImportedFiles: LocalImportedDeviceFiles = LocalImportedDeviceFiles.EMPTY,
        val dismissedKeys: Set<String> = emptySet(),
        val remoteStatuses: Map<String, DeviceFileRemoteStatus> = emptyMap(),
        val activeTaskKeys: Set<String> = emptySet(),
        val requireLocalCopy: Boolean = false,
        val recoveryDeferredKeys: Set<String> = emptySet(),
    )

    internal data class Derived(
        val homePendingFiles: List<DeviceFileSyncManager.DeviceFile>,
        val homePendingCount: Int?,
        val chipCounts: DeviceFileChipBuckets.ChipCounts,
        val directoryBuckets: Map<String, DeviceFileChipBuckets.DirectoryBuckets>,
    ) {
        companion object {
            /**
             * A null homePendingCount and UNKNOWN chip counts let callers tell "not yet known"
             * apart from a real count of zero.
             */
            val UNKNOWN = Derived(
                emptyList(),
                null,
                DeviceFileChipBuckets.ChipCounts.UNKNOWN,
                emptyMap(),
            )
        }
    }

    // Facts are complete only when the directory list is known and every directory has been listed.
    fun factsAreComplete(facts: Facts): Boolean {
        val dirs = facts.allDirs ?: return false
        // An empty but known directory list passes, because all on an empty list is true, and
        // derive then reports zero counts.
        return dirs.all { facts.filesByCompleteDir.containsKey(it) }
    }

    internal fun derive(
        deviceMac: String?,
        facts: Facts,
        evidence: Evidence,
        isConnected: Boolean,
        deviceType: DeviceType,
    ): Derived {
        if (!factsAreComplete(facts)) return Derived.UNKNOWN

        // The completeness check already ruled out null, but that check ran in another function,
        // so no smart cast applies here.
        val dirs = facts.allDirs.orEmpty()
        val homePending = mutableListOf<DeviceFileSyncManager.DeviceFile>()
        // A LinkedHashMap keeps the directory order of allDirs in directoryBuckets.
        val dirBuckets = LinkedHashMap<String, DeviceFileChipBuckets.DirectoryBuckets>(dirs.size)
        var allCount = 0
        var pendingCount = 0
        var importedCount = 0

        for (dir in dirs) {
            val files = facts.filesByCompleteDir[dir] ?: emptyList()
            var dirPending = 0
            var dirImported = 0
            for (file in files) {
                val state = syncStateOf(deviceMac, file, evidence, deviceType)
                when (DeviceFileChipBuckets.bucketOf(state)) {
                    DeviceFileChipBuckets.Bucket.PENDING -> {
                        dirPending += 1
                        pendingCount += 1
                    }
                    DeviceFileChipBuckets.Bucket.IMPORTED -> {
                        dirImported += 1
                        importedCount += 1
                    }
                    // ALL_ONLY files raise only the per-directory and overall "all" totals, which
                    // come from files.size below.
                    DeviceFileChipBuckets.Bucket.ALL_ONLY -> Unit
                }
                // The home list is judged apart from the chip bucket. For example, a dismissed or
                // deferred file can be counted in its bucket and still be left off the home list.
                if (countsTowardAutoImport(deviceMac, file, state, evidence)) {
                    homePending += file
                }
            }
            allCount += files.size
            dirBuckets[dir] = DeviceFileChipBuckets.DirectoryBuckets(
                all = files.size,
                pending = dirPending,
                imported = dirImported,
            )
        }

        return Derived(
            homePendingFiles = homePending,
            homePendingCount = if (isConnected) homePending.size else null,
            chipCounts = DeviceFileChipBuckets.ChipCounts(allCount, pendingCount, importedCount),
            directoryBuckets = dirBuckets,
        )
    }

    /**
     * No completeness check is made here, so a partial scan still yields its pending files.
     */
    fun pendingFilesFromScan(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
        evidence: Evidence,
        deviceType: DeviceType,
    ): List<DeviceFileSyncManager.DeviceFile> =
        files.filter { file ->
            countsTowardAutoImport(
                deviceMac = deviceMac,
                file = file,
                state = syncStateOf(deviceMac, file, evidence, deviceType),
                evidence = evidence,
            )
        }

    private fun countsTowardAutoImport(
        deviceMac: String?,
        file: DeviceFileSyncManager.DeviceFile,
        state: DeviceFileSyncState,
        evidence: Evidence,
    ): Boolean {
        if (!DeviceFileChipBuckets.countsTowardHomePill(state)) return false
        val key = BoxFileIdentity.deviceFileKey(deviceMac, file.dir, file.fileName)
        // When deviceFileKey gives null, the key checks are skipped and only the state check
        // decides.
        if (key != null && (key in evidence.dismissedKeys || key in evidence.recoveryDeferredKeys)) {
            return false
        }
        if (key != null && key in evidence.activeTaskKeys) return false
        return true
    }

    private fun syncStateOf(
        deviceMac: String?,
        file: DeviceFileSyncManager.DeviceFile,
        evidence: Evidence,
        deviceType: DeviceType,
    ): DeviceFileSyncState {
        // A null or blank MAC gives a null syncKey, so the remote status falls back to UNKNOWN.
        // This key comes from SyncedDeviceFileStore.buildKey, not from the BoxFileIdentity key
        // that countsTowardAutoImport uses.
        val syncKey = deviceMac
            ?.takeIf { it.isNotBlank() }
            ?.let { SyncedDeviceFileStore.buildKey(it, file.dir, file.fileName) }
        return DeviceFileManagerLogic.mergeSyncState(
            storeKey = syncKey,
            syncedKeys = evidence.syncedKeys,
            dismissedKeys = evidence.dismissedKeys,
            locallyImported = evidence.localImportedFiles.contains(deviceMac, file),
            remoteStatus = if (syncKey == null) {
                DeviceFileRemoteStatus.UNKNOWN
            } else {
                evidence.remoteStatuses[syncKey] ?: DeviceFileRemoteStatus.UNKNOWN
            },
        )
    }
}
