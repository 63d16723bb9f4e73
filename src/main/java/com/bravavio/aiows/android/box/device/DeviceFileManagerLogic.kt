/*
 * Pure functions that turn device file listings, plus sync, selection and remote-status data, into
 * list items for the device file screen, and decide what each row may do. buildListItems calls
 * buildRows for each directory. buildRows derives each row's state through mergeSyncState and
 * sorts the rows newest first. The directory header then sums up those rows through
 * selectionCandidates and DeviceFileGroupSelectionPolicy. Selection is a set of keys made by
 * selectionKey, which the selection helpers add to, remove from or prune. The object holds no
 * state, so callers pass every set and map in on each call.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileDeleteReport
import com.bravavio.aiows.android.box.filesync.DeviceFileDirectoryScanPlanner
import com.bravavio.aiows.android.box.filesync.DeviceFileRemoteState
import com.bravavio.aiows.android.box.filesync.DeviceFileRemoteStatus
import com.bravavio.aiows.android.box.filesync.DeviceFileSizeDisplay
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.LocalImportedDeviceFiles
import com.bravavio.aiows.android.box.filesync.Mr20SegmentDisplay
import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult

/**
 * States a file can still be imported from are pending, skipped, uploaded and failed. The when has
 * no else branch, so adding a DeviceFileSyncState value will not compile until it is placed here.
 */
internal fun DeviceFileSyncState.isImportable(): Boolean = when (this) {
    DeviceFileSyncState.PENDING,
    DeviceFileSyncState.SKIPPED,
    DeviceFileSyncState.UPLOADED,
    DeviceFileSyncState.FAILED -> true

    DeviceFileSyncState.EMPTY,
    DeviceFileSyncState.IMPORTED,
    DeviceFileSyncState.PROCESSING -> false
}

/**
 * Same as isImportable, except that IMPORTED also counts when allowImported is true.
 */
internal fun DeviceFileSyncState.isImportableForTestMode(
    allowImported: Boolean
): Boolean = isImportable() || (allowImported && this == DeviceFileSyncState.IMPORTED)

object DeviceFileManagerLogic {
    // Divisor used by displaySizeKb.
    private const val BYTES_PER_KB = 1024L

    // Overrides only the status from a cloud audio lookup: Ready becomes IMPORTED and Unavailable
    // becomes PROCESSING. All other fields are kept through copy, and a null result returns the
    // state untouched.
    internal fun cloudMediaState(
        state: DeviceFileRemoteState,
        audio: CloudRecordingAudioResult?,
    ): DeviceFileRemoteState = when (audio) {
        is CloudRecordingAudioResult.Ready -> state.copy(
            status = DeviceFileRemoteStatus.IMPORTED,
        )
        is CloudRecordingAudioResult.Unavailable -> state.copy(
            status = DeviceFileRemoteStatus.PROCESSING,
        )
        null -> state
    }

    // Delegates to DeviceFileSizeDisplay with the device type, the duration and both the row's and
    // the file's catalog sizes; null means no size can be shown.
    internal fun displaySizeBytes(row: DeviceFileRow): Long? =
        DeviceFileSizeDisplay.bytes(
            deviceType = row.deviceType,
            durationSec = row.file.duration,
            row.catalogSizeBytes,
            row.file.catalogSizeBytes,
        )

    // Rounds down to whole KB but never shows 0 for a non-empty file: 500 bytes gives 1, 2047
    // gives 1 and 2048 gives 2, while exactly 0 bytes stays 0.
    internal fun displaySizeKb(row: DeviceFileRow): Long? {
        val bytes = displaySizeBytes(row) ?: return null
        return when (bytes) {
            0L -> 0L
            else -> (bytes / BYTES_PER_KB).coerceAtLeast(1)
        }
    }

    // Picks files to retry after a delete: for MR20 only those never attempted, for other device
    // types also those the device rejected.
    fun deleteRetryTargets(
        report: DeviceFileDeleteReport,
        deviceType: DeviceType,
    ): List<DeviceFileSyncManager.DeviceFile> =
        if (deviceType == DeviceType.MR20) {
            report.notAttempted
        } else {
            report.rejected + report.notAttempted
        }

    // Outcome chosen by importSelectionFeedback for the current selection.
    enum class ImportSelectionFeedback {
        NONE,
        ALREADY_IMPORTED,
        UNAVAILABLE,
        IMPORTABLE,
    }

    // Joins the directory and file name with a slash and drops one trailing ".mp3", so
    // "dirA/rec.mp3" and "dirA/rec" share the key "dirA/rec". The suffix match is case-sensitive,
    // so ".MP3" is kept.
    fun selectionKey(file: DeviceFileSyncManager.DeviceFile): String =
        "${file.dir}/${file.fileName.removeSuffix(".mp3")}"

    // Trims names before dropping blanks and duplicates, so " a" and "a" collapse into one. Dated
    // directories sort newest first by their normalized date. Undated ones get an empty sort key
    // and so come after every dated one. Ties fall back to the trimmed name in descending order.
    fun sortDirectories(dirs: List<String>): List<String> {
        return dirs
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedWith(
                compareByDescending<String> {
                    DeviceFileDirectoryScanPlanner.normalizeDateDir(it).orEmpty()
                }.thenByDescending { it },
            )
    }

    // Names that do not normalize to a date are shown unchanged. Otherwise the first eight
    // characters are split 4-2-2 with dashes, so a normalized "ABCDEFGH" shows as "ABCD-EF-GH".
    // substring throws if the normalized value is shorter than eight characters.
    internal fun directoryDisplayName(dir: String): String {
        val date = DeviceFileDirectoryScanPlanner.normalizeDateDir(dir) ?: return dir
        return "${date.substring(0, 4)}-${date.substring(4, 6)}-${date.substring(6, 8)}"
    }

    // Emits one header per entry of dirs, in the given order, each followed by its file rows only
    // when it is expanded. fileCount prefers the loaded list size and falls back to
    // cachedFileCounts, so it is null for a directory that is neither loaded nor cached.
    internal fun buildListItems(
        dirs: List<String>,
        loadedFilesByDir: Map<String, List<DeviceFileSyncManager.DeviceFile>>,
        cachedFileCounts: Map<String, Int> = emptyMap(),
        expandedDirs: Set<String>,
        loadingDirs: Set<String>,
        syncedKeys: Set<String>,
        dismissedKeys: Set<String>,
        localImportedFiles: LocalImportedDeviceFiles = LocalImportedDeviceFiles.EMPTY,
        remoteStates: Map<String, DeviceFileRemoteState> = emptyMap(),
        deviceMac: String?,
        selectedKeys: Set<String>,
        failedDirs: Set<String> = emptySet(),
        deviceType: DeviceType,
        recoveryDeferredKeys: Set<String> = emptySet(),
        verifiedPhoneCopies: LocalImportedDeviceFiles? = null,
        chipBucket: DeviceFileChipBuckets.Bucket? = null,
        completeDirs: Set<String> = emptySet(),
    ): List<DeviceFileListItem> {
        // Resolves segment displays over files from every loaded directory in one call rather than
        // per directory, then passes the resulting map to each buildRows call.
        val segmentDisplays = if (deviceType == DeviceType.MR20) {
            Mr20SegmentDisplay.resolve(loadedFilesByDir.values.flatten())
        } else {
            emptyMap()
        }
        return dirs.flatMap { dir ->
            val files = loadedFilesByDir[dir].orEmpty()
            val expanded = dir in expandedDirs
            // The chip keeps only its bucket's rows; the group's selection state reads the rows listed.
            val rows = buildRows(
                files = files,
                syncedKeys = syncedKeys,
                dismissedKeys = dismissedKeys,
                localImportedFiles = localImportedFiles,
                remoteStates = remoteStates,
                deviceMac = deviceMac,
                selectedKeys = selectedKeys,
                deviceType = deviceType,
                segmentDisplays = segmentDisplays,
                recoveryDeferredKeys = recoveryDeferredKeys,
                verifiedPhoneCopies = verifiedPhoneCopies,
            ).filter { chipBucket == null || DeviceFileChipBuckets.bucketOf(it.syncState) == chipBucket }
            // Rows are already filtered by the chip, so a null bucket is passed here to avoid
            // filtering a second time. The keys of the remaining non-EMPTY rows decide the
            // header's group selection state.
            val candidates = selectionCandidates(rows, null).mapTo(hashSetOf(), ::selectionKey)
            val directory = DeviceFileListItem.Directory(
                DeviceFileDirectoryRow(
                    dir = dir,
                    displayName = directoryDisplayName(dir),
                    expanded = expanded,
                    loading = dir in loadingDirs,
                    loaded = dir in loadedFilesByDir,
                    fileCount = loadedFilesByDir[dir]?.size ?: cachedFileCounts[dir],
                    failed = dir in failedDirs,
                    selectionState = DeviceFileGroupSelectionPolicy.state(candidates, selectedKeys, dir in completeDirs),
                ),
            )
            // Rows are still built for collapsed directories because the header's selection state
            // needs them; only the file items are left out.
            val fileItems = if (!expanded) {
                emptyList()
            } else {
                rows.map(DeviceFileListItem::File)
            }
            listOf(directory) + fileItems
        }
    }

    // Builds one row per file, then sorts newest recording first. Rows with no parseable time use
    // Long.MIN_VALUE and so sort last, and ties are ordered by file name descending. The
    // segmentDisplays default resolves only these files and is used only for MR20.
    internal fun buildRows(
        files: List<DeviceFileSyncManager.DeviceFile>,
        syncedKeys: Set<String>,
        dismissedKeys: Set<String>,
        localImportedFiles: LocalImportedDeviceFiles = LocalImportedDeviceFiles.EMPTY,
        remoteStates: Map<String, DeviceFileRemoteState> = emptyMap(),
        deviceMac: String?,
        selectedKeys: Set<String>,
        deviceType: DeviceType,
        segmentDisplays: Map<String, Mr20SegmentDisplay> =
            Mr20SegmentDisplay.resolve(files),
        recoveryDeferredKeys: Set<String> = emptySet(),
        verifiedPhoneCopies: LocalImportedDeviceFiles? = null,
    ): List<DeviceFileRow> {
        return files.map { file ->
            val key = selectionKey(file)
            // For other device types the segment display is ignored. Their time is then parsed
            // from the file name, partNumber is null and showsPartNumber is true.
            val segmentDisplay = segmentDisplays[key].takeIf { deviceType == DeviceType.MR20 }
            // A store key exists only for a non-empty MAC. Without it, the synced, dismissed,
            // remote and deferral lookups all miss, while the local-import check below still
            // receives the raw deviceMac.
            val storeKey = deviceMac?.takeIf { it.isNotEmpty() }?.let {
                SyncedDeviceFileStore.buildKey(it, file.dir, file.fileName)
            }
            val locallyImported = localImportedFiles.contains(deviceMac, file)
            // A missing store key or a missing remote entry yields UNKNOWN, which mergeSyncState
            // passes over to the dismissed and pending checks.
            val remoteStatus = storeKey
                ?.let(remoteStates::get)
                ?.status
                ?: DeviceFileRemoteStatus.UNKNOWN
            val syncState = mergeSyncState(
                storeKey = storeKey,
                syncedKeys = syncedKeys,
                dismissedKeys = dismissedKeys,
                locallyImported = locallyImported,
                remoteStatus = remoteStatus,
            )
            // phoneCopyChecked needs both HERA_CLIP and a supplied verified set, whereas
            // phoneCopyVerified only needs the set to contain the file. recoveryDeferred holds
            // only for PENDING, SKIPPED or FAILED rows. trashedSourceReimport needs MR20 plus a
            // remote entry that is card-deleted, has a non-blank card id and has a known status.
            DeviceFileRow(
                file = file,
                selectionKey = key,
                recordingEpochMs = if (segmentDisplay == null) {
                    DateFormatter.parseFileNameToEpochMs(file.fileName)
                } else {
                    segmentDisplay.epochMs
                },
                durationText = formatDurationSeconds(file.duration),
                syncState = syncState,
                selected = syncState != DeviceFileSyncState.EMPTY && key in selectedKeys,
                catalogSizeBytes = file.catalogSizeBytes,
                partNumber = segmentDisplay?.partNumber,
                showsPartNumber = segmentDisplay?.showsPartNumber ?: true,
                phoneCopyChecked = deviceType == DeviceType.HERA_CLIP &&
                    verifiedPhoneCopies != null,
                phoneCopyVerified = verifiedPhoneCopies?.contains(
                    deviceMac,
                    file,
                ) == true,
                deviceType = deviceType,
                automaticImportSkipped = storeKey != null &&
                    storeKey in dismissedKeys,
                recoveryDeferred = storeKey != null &&
                    storeKey in recoveryDeferredKeys &&
                    syncState in setOf(
                        DeviceFileSyncState.PENDING,
                        DeviceFileSyncState.SKIPPED,
                        DeviceFileSyncState.FAILED,
                    ),
                trashedSourceReimport = deviceType == DeviceType.MR20 &&
                    storeKey?.let(remoteStates::get)?.let { remote ->
                        remote.cardDeleted == true && !remote.cardId.isNullOrBlank() &&
                            remote.status != DeviceFileRemoteStatus.UNKNOWN
                    } == true,
            )
        }.sortedWith(
            compareByDescending<DeviceFileRow> { it.recordingEpochMs ?: Long.MIN_VALUE }
                .thenByDescending { it.file.fileName },
        )
    }

    // Checks in priority order. A synced store key, a local import or a remote IMPORTED each give
    // IMPORTED. Next come remote PROCESSING, UPLOADED and FAILED. A dismissed key gives SKIPPED
    // only when none of those matched, so a dismissed file with remote FAILED stays FAILED.
    // Everything else is PENDING, and EMPTY is never returned.
    internal fun mergeSyncState(
        storeKey: String?,
        syncedKeys: Set<String>,
        dismissedKeys: Set<String>,
        locallyImported: Boolean,
        remoteStatus: DeviceFileRemoteStatus,
    ): DeviceFileSyncState = when {
        storeKey != null && storeKey in syncedKeys -> DeviceFileSyncState.IMPORTED
        locallyImported -> DeviceFileSyncState.IMPORTED
        remoteStatus == DeviceFileRemoteStatus.IMPORTED -> DeviceFileSyncState.IMPORTED
        remoteStatus == DeviceFileRemoteStatus.PROCESSING -> DeviceFileSyncState.PROCESSING
        remoteStatus == DeviceFileRemoteStatus.UPLOADED -> DeviceFileSyncState.UPLOADED
        remoteStatus == DeviceFileRemoteStatus.FAILED -> DeviceFileSyncState.FAILED
        storeKey != null && storeKey in dismissedKeys -> DeviceFileSyncState.SKIPPED
        else -> DeviceFileSyncState.PENDING
    }

    // Checks run in order: no selection gives NONE, and an unverified state gives UNAVAILABLE even
    // when rows are importable. Example: 3 selected, verified, 0 importable and 2 not imported
    // falls through to UNAVAILABLE; with 0 not imported it gives ALREADY_IMPORTED.
    internal fun importSelectionFeedback(
        selectedCount: Int,
        importableCount: Int,
        notImportedCount: Int,
        verified: Boolean,
    ): ImportSelectionFeedback = when {
        selectedCount <= 0 -> ImportSelectionFeedback.NONE
        !verified -> ImportSelectionFeedback.UNAVAILABLE
        importableCount > 0 -> ImportSelectionFeedback.IMPORTABLE
        notImportedCount == 0 -> ImportSelectionFeedback.ALREADY_IMPORTED
        else -> ImportSelectionFeedback.UNAVAILABLE
    }

    // True for an IMPORTED row with no deletion label whose phone copy was checked but not found.
    internal fun canRestorePhoneCopy(row: DeviceFileRow): Boolean =
        row.phoneCopyChecked && !row.phoneCopyVerified &&
            row.deletionLabelRes == null &&
            row.syncState == DeviceFileSyncState.IMPORTED

    // && binds tighter than ||, so the final clause groups trashedSourceReimport, no deletion
    // label and not EMPTY together as a single alternative.
    internal fun canManuallyImport(
        row: DeviceFileRow,
        allowImported: Boolean = false,
    ): Boolean = row.syncState.isImportableForTestMode(allowImported) ||
        canRestorePhoneCopy(row) ||
        row.trashedSourceReimport && row.deletionLabelRes == null &&
        row.syncState != DeviceFileSyncState.EMPTY

    // Counts every key, including keys for files not in the current listing.
    internal fun selectedCount(selectedKeys: Set<String>): Int = selectedKeys.size

    // Counts selected rows that canManuallyImport accepts, passing allowImported through.
    internal fun selectedUnimportedCount(
        rows: List<DeviceFileRow>,
        allowImported: Boolean = false,
    ): Int =
        rows.count { it.selected && canManuallyImport(it, allowImported) }

    // Returns files, not keys. It drops EMPTY rows and, when a bucket is given, rows whose state
    // maps to a different bucket.
    internal fun selectionCandidates(
        rows: List<DeviceFileRow>,
        bucket: DeviceFileChipBuckets.Bucket?,
    ): List<DeviceFileSyncManager.DeviceFile> =
        rows
            .filter { row ->
                row.syncState != DeviceFileSyncState.EMPTY &&
                    (bucket == null ||
                        DeviceFileChipBuckets.bucketOf(row.syncState) == bucket)
            }
            .map { it.file }

    // A trashed-source reimport row without a deletion label can be selected but not imported,
    // whatever its sync state; every other row is decided by its state alone.
    internal fun actionPolicy(
        row: DeviceFileRow,
        allowRepeatedImportedTransfer: Boolean,
    ): DeviceFileActionPolicy {
        if (row.trashedSourceReimport && row.deletionLabelRes == null &&
            row.syncState != DeviceFileSyncState.EMPTY
        ) {
            return DeviceFileActionPolicy(
                selectable = true,
                canImport = false,
            )
        }
        return actionPolicy(row.syncState, allowRepeatedImportedTransfer)
    }

    // IMPORTED rows are selectable only when repeated transfer is allowed. UPLOADED and FAILED
    // rows can be selected but not imported, and EMPTY and PROCESSING rows allow neither.
    internal fun actionPolicy(
        state: DeviceFileSyncState,
        allowRepeatedImportedTransfer: Boolean,
    ): DeviceFileActionPolicy = when (state) {
        DeviceFileSyncState.PENDING,
        DeviceFileSyncState.SKIPPED,
        -> DeviceFileActionPolicy(
            selectable = true,
            canImport = true,
        )
        DeviceFileSyncState.IMPORTED -> DeviceFileActionPolicy(
            selectable = allowRepeatedImportedTransfer,
            canImport = false,
        )
        DeviceFileSyncState.UPLOADED,
        DeviceFileSyncState.FAILED,
        -> DeviceFileActionPolicy(
            selectable = true,
            canImport = false,
        )
        DeviceFileSyncState.EMPTY,
        DeviceFileSyncState.PROCESSING,
        -> DeviceFileActionPolicy(
            selectable = false,
            canImport = false,
        )
    }

    // Counts selected rows that are neither EMPTY nor IMPORTED, so PROCESSING, UPLOADED and FAILED
    // rows count even though they are not importable.
    internal fun selectedNotImportedCount(rows: List<DeviceFileRow>): Int =
        rows.count {
            it.selected &&
                it.syncState != DeviceFileSyncState.EMPTY &&
                it.syncState != DeviceFileSyncState.IMPORTED
        }

    // SKIPPED rows among those chosen for import are marked to be restored, and unselected PENDING
    // rows among all rows are marked to be dismissed. The second list reads row.selected, not
    // selectedImportRows, so a selected row left out of selectedImportRows is not dismissed.
    internal fun importDismissalPlan(
        rows: List<DeviceFileRow>,
        selectedImportRows: List<DeviceFileRow>,
    ): ImportDismissalPlan {
        val failed = selectedImportRows
            .filter { it.syncState == DeviceFileSyncState.SKIPPED }
            .map { it.file }
        val skipped = rows
            .filterNot { it.selected }
            .filter { it.syncState == DeviceFileSyncState.PENDING }
            .map { it.file }
        return ImportDismissalPlan(
            restoreSelectedSkipped = failed,
            dismissUnselectedPending = skipped,
        )
    }

    // An empty list is never all selected. Selected keys with no matching file are ignored.
    fun isAllSelected(
        files: List<DeviceFileSyncManager.DeviceFile>,
        selectedKeys: Set<String>,
    ): Boolean =
        files.isNotEmpty() && files.all { selectionKey(it) in selectedKeys }

    // Returns a new set and leaves selectedKeys unchanged.
    fun toggleSelection(
        selectedKeys: Set<String>,
        key: String,
    ): Set<String> =
        if (key in selectedKeys) selectedKeys - key else selectedKeys + key

    // Keeps file order. Files whose names differ only by ".mp3" collapse to one key.
    fun selectAll(
        files: List<DeviceFileSyncManager.DeviceFile>,
    ): Set<String> = files.mapTo(linkedSetOf()) { selectionKey(it) }

    // Drops keys with no matching file and keeps the order of selectedKeys; the hash set makes
    // each membership check constant time.
    fun clearMissingSelections(
        selectedKeys: Set<String>,
        files: List<DeviceFileSyncManager.DeviceFile>,
    ): Set<String> {
        val currentKeys = files.mapTo(hashSetOf()) { selectionKey(it) }
        return selectedKeys.filterTo(linkedSetOf()) { it in currentKeys }
    }

    // Negative values are clamped to 0 before conversion to milliseconds, so 90 becomes 90000 ms.
    // A null from the formatter shows as "00:00".
    fun formatDurationSeconds(seconds: Int): String =
        DurationFormatter.format(seconds.coerceAtLeast(0) * 1_000L)
            ?: "00:00"

    // A new import may start only when no task is active.
    fun canStartNewImport(activeTask: ImportTask?): Boolean = activeTask == null

    // Select-all appears only while connected and not in read-only import mode.
    fun shouldShowSelectAll(
        importReadOnlyMode: Boolean,
        connected: Boolean,
    ): Boolean = !importReadOnlyMode && connected
}
