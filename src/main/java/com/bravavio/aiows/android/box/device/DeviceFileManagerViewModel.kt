/*
 * Holds the state of the device file page and rebuilds its rows as a flow. loadFiles reads the
 * directory list and passes it to loadInitialDirectoriesBatches. It reads from the MR20 catalog
 * source or from the sync manager's catalog, depending on the page device's type. scanDirectory
 * fills the per-directory file map, counts, failures and remote states. finishInitialBatch
 * publishes the rows, keeps them as the payload and bumps readsFinished. Selection, chip filter,
 * expansion and deletion tasks are plain fields, and each change to them ends in publishRows,
 * which rebuilds every item from all the fields at once. onDisconnected and each new query load
 * bump readGeneration, so tickets taken earlier stop counting as current.
 */
package com.bravavio.aiows.android.box.device

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCatalogEvidence
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.box.filesync.DeviceFileDeleteReport
import com.bravavio.aiows.android.box.filesync.DeviceFileRemoteState
import com.bravavio.aiows.android.box.filesync.DeviceFileRemoteStatusRepository
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.DeviceImportStartResult
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.LocalImportedDeviceFiles
import com.bravavio.aiows.android.box.filesync.Mr20CatalogFactsAdapter
import com.bravavio.aiows.android.box.filesync.Mr20CatalogResult
import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore
import com.bravavio.aiows.android.box.filesync.scanDeviceFileOutcomeForManage
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State of the device file page: directories and files read from the page device, selection,
 * chip filter and the deletion projection. Reads are tied to a [DeviceFilePageReadTicket], so a
 * read of an older scope, session or generation changes nothing.
 */
internal class DeviceFileManagerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * ALL maps to no bucket in chipBucket, so rows and selection candidates are unfiltered;
     * PENDING and IMPORTED map to the bucket of the same name.
     */
    enum class ChipFilter { ALL, PENDING, IMPORTED }

    /**
     * Deleting counts files done out of total with the file in progress; Verifying counts
     * directories out of total directories.
     */
    sealed class DeleteState {
        object Idle : DeleteState()
        data class Deleting(val done: Int, val total: Int, val currentFileName: String) : DeleteState()
        data class Verifying(val currentDirectory: Int, val totalDirectories: Int) : DeleteState()
        data class Complete(val report: DeviceFileDeleteReport) : DeleteState()
        data class Error(val message: String) : DeleteState()
    }

    /**
     * While the state is Submitting, isImportSubmitting is true and submitImport returns without
     * starting another import.
     */
    sealed class ImportSubmissionState {
        object Idle : ImportSubmissionState()
        object Submitting : ImportSubmissionState()
        data class Finished(val result: DeviceImportStartResult) : ImportSubmissionState()
    }

    /**
     * Supplies the control session, connection state, active device and bound devices that the
     * page checks are made against.
     */
    private val manager = BleDeviceManager.getInstance(application)
    private val syncManager = DeviceFileSyncManager.getInstance(application)

    /** Set from the intent when the page was opened for one bound device. */
    var boundTarget: BoundDeviceDetailsTarget? = null
    val hasBoundPageTarget: Boolean get() = boundTarget != null
    /**
     * Device type and normalized MAC the page shows; while it is null, isPageConnected and
     * readIsCurrent are false and loads only republish held rows.
     */
    var pageScope: DeviceImportPresentationScope? = null

    internal val _deleteState = MutableStateFlow<DeleteState>(DeleteState.Idle)
    val deleteState: StateFlow<DeleteState> = _deleteState.asStateFlow()
    internal val _importSubmission = MutableStateFlow<ImportSubmissionState>(ImportSubmissionState.Idle)
    internal val _groupSelectionFailed = MutableStateFlow(false)
    private val _items = MutableStateFlow<List<DeviceFileListItem>>(emptyList())
    val items: StateFlow<List<DeviceFileListItem>> = _items.asStateFlow()
    /** Counts the reads that ended, so the page hears of one whose rows equal the last (an empty device). */
    internal val readsFinished = MutableStateFlow(0)
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    internal var deleting = false
    internal var selectedKeys: Set<String> = emptySet()
    /**
     * Insertion-ordered, but publishRows sorts its keys together with the listed directories, so
     * this order does not reach the page.
     */
    internal val loadedFilesByDir = LinkedHashMap<String, List<DeviceFileSyncManager.DeviceFile>>()
    internal var catalogFilesByDir: Map<String, List<DeviceFileSyncManager.DeviceFile>> = emptyMap()
    internal var mr20CatalogFilesByKey: Map<String, DeviceFileSyncManager.DeviceFile> = emptyMap()
    /**
     * File count per directory, set after each successful scan even when replace kept the older
     * listing.
     */
    internal var cachedFileCounts: Map<String, Int> = emptyMap()
    internal var expandedDirs: Set<String> = emptySet()
    internal var chipFilter = ChipFilter.ALL
    /**
     * Incremented by every selectGroup call, so each group request carries a number that later
     * requests exceed.
     */
    internal var groupSelectionGeneration = 0L
    /**
     * Directories whose scan completed; passed to the rows as completeDirs.
     */
    internal var completeSelectionDirectories: Set<String> = emptySet()
    /**
     * The one directory shown as loading in the rows, if any.
     */
    internal var groupSelectionScanningDirectory: String? = null
    internal var groupSelectionDirectory: String? = null
    internal var groupSelectionJob: Job? = null
    private var dirs: List<String> = emptyList()
    /**
     * Directories whose last scan threw; a later successful scan removes the entry, and
     * onDisconnected clears them all.
     */
    private var failedDirs: Set<String> = emptySet()
    /**
     * Remote states keyed by device file key; fetches only add or overwrite entries here.
     */
    private var remoteStates: Map<String, DeviceFileRemoteState> = emptyMap()
    private var localImportedFiles = LocalImportedDeviceFiles.EMPTY
    private var deletionTasks: List<DeviceDeletionTask> = emptyList()
    private var selectAllRequested = false
    private var queuedDirectoryToOpen: String? = null
    /**
     * Part of each read ticket; bumped by every querying loadFiles and by onDisconnected.
     */
    private var readGeneration = 0L
    private var loadJob: Job? = null
    /**
     * Rows as of the end of the last initial batch; null from the start of a querying load until
     * finishInitialBatch of a current ticket.
     */
    private var payload: List<DeviceFileListItem>? = null

    /**
     * True only when connected and the control session's device has the page's type and normalized
     * MAC; no scope or no session gives false.
     */
    fun isPageConnected(): Boolean {
        val scope = pageScope ?: return false
        val session = manager.currentDeviceControlSession() ?: return false
        return manager.connectionState.value == ConnectionState.CONNECTED &&
            session.ref.type == scope.deviceType && session.ref.normalizedMac == scope.normalizedMac
    }

    /**
     * Without a bound target this is false; otherwise the target judges retirement from the bound
     * devices and the current account generation.
     */
    fun currentEntryBindingRetired(): Boolean {
        val target = boundTarget ?: return false
        val snapshot = AccountEpochGates.get(getApplication()).snapshot()
        return target.definitelyRetired(manager.boundDevicesState.value, snapshot.generation)
    }

    fun isImportSubmitting(): Boolean = _importSubmission.value == ImportSubmissionState.Submitting

    fun currentPayload(): List<DeviceFileListItem>? = payload

    /**
     * True only when the active device is the page device and recording is under way; a recording
     * on another device gives false.
     */
    fun pageDeviceIsRecording(): Boolean {
        val scope = pageScope ?: return false
        val active = manager.activeDeviceRef.value ?: return false
        return active.type == scope.deviceType && active.normalizedMac == scope.normalizedMac &&
            RecordingManager.getInstance(getApplication()).isRecording.value
    }

    fun onDisconnected() {
        // Bumping first makes every outstanding ticket stale, so even a read that finishes after
        // the cancel publishes nothing.
        readGeneration++
        loadJob?.cancel()
        loadJob = null
        failedDirs = emptySet()
    }

    /**
     * A ticket counts only against the page scope, the current session's transport epoch and
     * readGeneration; a missing scope makes every ticket stale.
     */
    internal fun readIsCurrent(ticket: DeviceFilePageReadTicket): Boolean {
        val scope = pageScope ?: return false
        return ticket.isCurrent(scope, manager.currentDeviceControlSession()?.transportEpoch, readGeneration)
    }

    /**
     * The MR20 answers its own catalog reader, not the Hera Clip's listing: its directories (with
     * no files), or with [dir] that directory and its files; a read that fails throws.
     */
    private suspend fun readMr20Catalog(dir: String?, admitted: () -> Boolean = { true }): Map<String, List<DeviceFileSyncManager.DeviceFile>> {
        val source = FileSyncCoordinator.getInstance(getApplication()).mr20CatalogSource
        val result = if (dir == null) source.enumerateDirectoryNames(admitted) else source.enumerateDirectories(listOf(dir))
        // A Success is mapped to catalog facts; any other result throws through error, with the
        // Failure's detail when there is one.
        val facts = (result as? Mr20CatalogResult.Success)?.let { Mr20CatalogFactsAdapter.map(it.snapshot) }
            ?: error((result as? Mr20CatalogResult.Failure)?.failure?.detail ?: "MR20 catalog unreadable")
        return facts.filesByDirectory
    }

    /** Reads the directories and their files from the device; without [canQuery] only cached rows publish. */
    fun loadFiles(canQuery: Boolean = false) {
        val scope = pageScope
        val session = manager.currentDeviceControlSession()
        // Without permission to query, or without scope, session or a matching connection, only
        // the held rows are rebuilt and any running load keeps going.
        if (!canQuery || scope == null || session == null || !isPageConnected()) {
            publishRows()
            return
        }
        // The earlier load is cancelled before the new ticket is taken, so two loads never write
        // the same fields at once.
        loadJob?.cancel()
        val ticket = DeviceFilePageReadTicket(scope, session.transportEpoch, ++readGeneration)
        // Clearing the payload shows that a load is running until finishInitialBatch sets it
        // again.
        payload = null
        loadJob = viewModelScope.launch {
            try {
                val listed = DeviceFileManagerLogic.sortDirectories(
                    if (scope.deviceType == DeviceType.MR20) readMr20Catalog(null) { readIsCurrent(ticket) }.keys.toList()
                    else syncManager.deviceFileCatalog.getDeviceDirectoriesWithCompleteness().dirs,
                )
                // Checked after the suspending read, because a disconnect or a newer load may have
                // come while it ran; a stale listing changes nothing.
                if (!readIsCurrent(ticket)) return@launch
                _loadError.value = null
                dirs = listed
                // The first sorted directory is expanded; an empty listing leaves expandedDirs as
                // it was.
                val primary = listed.firstOrNull().orEmpty()
                if (primary.isNotEmpty()) expandedDirs = expandedDirs + primary
                loadInitialDirectoriesBatches(listed, primary, 1, ticket)
            } catch (e: CancellationException) {
                // Rethrown so a cancel from onDisconnected or a newer load ends the coroutine
                // instead of being reported as a load error.
                throw e
            } catch (e: Exception) {
                // Errors of a stale read are dropped, so they cannot overwrite the state of the
                // current read.
                if (readIsCurrent(ticket)) {
                    _loadError.value = e.message
                    publishRows()
                }
            }
        }
    }

    internal suspend fun scanDirectory(dir: String, replace: Boolean, refreshTracked: Boolean) {
        try {
            // For an MR20, getValue throws when the catalog lacks the directory, and the catch
            // below marks the directory failed. For other devices a null outcome returns with no
            // state changed.
            val files = if (pageScope?.deviceType == DeviceType.MR20) readMr20Catalog(dir).getValue(dir)
                else (syncManager.scanDeviceFileOutcomeForManage(dir) ?: return).files
            // With replace false, an existing listing is kept, e.g. a directory already loaded by
            // group selection is not overwritten by the initial batch.
            if (replace || dir !in loadedFilesByDir) loadedFilesByDir[dir] = files
            cachedFileCounts = cachedFileCounts + (dir to files.size)
            completeSelectionDirectories = completeSelectionDirectories + dir
            failedDirs = failedDirs - dir
            // Remote statuses are fetched only for this directory's files; local imported files
            // are reloaded only when the page has a MAC.
            if (refreshTracked) {
                remoteStates = remoteStates + DeviceFileRemoteStatusRepository.fetchStatuses(
                    pageScope?.normalizedMac,
                    files,
                )
                pageScope?.normalizedMac?.let { localImportedFiles = LocalImportedDeviceFiles.load(getApplication(), false, it) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure only marks the directory failed; the error does not reach
            // loadError.
            failedDirs = failedDirs + dir
        }
    }

    /**
     * Stale tickets publish nothing and leave payload and readsFinished unchanged.
     */
    internal fun finishInitialBatch(ticket: DeviceFilePageReadTicket) {
        if (!readIsCurrent(ticket)) return
        publishRows()
        payload = _items.value
        // Bumped even when the rows equal the previous ones, so the page can still react to the
        // end of the read.
        readsFinished.value++
    }

    internal fun consumeQueuedDirectoryToOpen() {
        // The queue is cleared before use, so a second call does nothing until a directory is
        // queued again.
        val dir = queuedDirectoryToOpen ?: return
        queuedDirectoryToOpen = null
        expandedDirs = expandedDirs + dir
        publishRows()
    }

    internal fun clearSelectAllRequest() {
        selectAllRequested = false
    }

    internal fun consumeSelectAllRequest() {
        if (!selectAllRequested) return
        selectAllRequested = false
        // Selects every candidate under the current chip filter, replacing the previous selection
        // rather than adding to it.
        selectedKeys = DeviceFileManagerLogic.selectAll(selectionCandidateFiles())
        publishRows()
    }

    internal fun selectionCandidateFiles(): List<DeviceFileSyncManager.DeviceFile> =
        DeviceFileManagerLogic.selectionCandidates(currentRows(), chipBucket())

    private fun chipBucket(): DeviceFileChipBuckets.Bucket? = when (chipFilter) {
        ChipFilter.ALL -> null
        ChipFilter.PENDING -> DeviceFileChipBuckets.Bucket.PENDING
        ChipFilter.IMPORTED -> DeviceFileChipBuckets.Bucket.IMPORTED
    }

    /** Drops selected keys whose files are no longer listed. */
    internal fun reconcileLoadedSelection(): Set<String> =
        DeviceFileManagerLogic.clearMissingSelections(selectedKeys, loadedFilesByDir.values.flatten())
            .also { selectedKeys = it }

    fun applyDeletionCatalog(evidence: DeviceDeletionCatalogEvidence) {
        refreshFileRecoveryProjection()
    }

    fun setDeletionTasks(tasks: List<DeviceDeletionTask>) {
        deletionTasks = tasks
        publishRows()
    }

    fun refreshFileRecoveryProjection() {
        publishRows()
    }

    fun pageTask(task: ImportTask): ImportTask = task

    /** Imports [files] (the selected files unless given) of the page device as a manual batch. */
    fun submitImport(
        files: List<DeviceFileSyncManager.DeviceFile> =
            loadedFilesByDir.values.flatten().filter { DeviceFileManagerLogic.selectionKey(it) in selectedKeys },
    ) {
        val scope = pageScope ?: return
        // An empty list or a submission in flight returns before the state changes, so the state
        // never shows Submitting without an admission.
        if (files.isEmpty() || isImportSubmitting()) return
        _importSubmission.value = ImportSubmissionState.Submitting
        // The admission is started at once on the calling thread; only waiting for its outcome
        // runs in the coroutine.
        val admission = FileSyncCoordinator.getInstance(getApplication()).startManualImport(scope, files)
        viewModelScope.launch { with(SubmitImport()) { awaitImportSubmission(admission) } }
    }

    /** The phone copy of a device file for the current owner, if one was imported. */
    suspend fun localRecordingForPlayback(
        file: DeviceFileSyncManager.DeviceFile,
        owner: AccountEpochToken,
    ): CardFileInfoEntity? {
        val mac = pageScope?.normalizedMac ?: return null
        // The key is built from the page MAC, the file's directory and its name, the same key the
        // synced store and remote states use.
        val key = SyncedDeviceFileStore.buildKey(mac, file.dir, file.fileName)
        return HeraLedgerDatabase.getInstance(getApplication()).cardFileInfoEntityDao()
            .queryByDeviceFileKey(key)
            ?.takeIf { it.ownerFingerprint == owner.ownerFingerprint }
    }

    /** Asks the backend for the file's card again; returns its card id when one is known. */
    suspend fun refreshCloudReference(file: DeviceFileSyncManager.DeviceFile, owner: AccountEpochToken): String? {
        val mac = pageScope?.normalizedMac ?: return null
        val states = DeviceFileRemoteStatusRepository.fetchStatuses(mac, listOf(file), accountEpoch = owner)
        // Merged into the held remote states, but rows change only at the next publishRows.
        remoteStates = remoteStates + states
        return states[SyncedDeviceFileStore.buildKey(mac, file.dir, file.fileName)]?.cardId
    }

    private fun currentRows(): List<DeviceFileRow> =
        DeviceFileManagerLogic.buildRows(
            files = loadedFilesByDir.values.flatten(),
            syncedKeys = SyncedDeviceFileStore.buildSyncedKeySet(pageScope?.normalizedMac),
            dismissedKeys = emptySet(),
            localImportedFiles = localImportedFiles,
            remoteStates = remoteStates,
            deviceMac = pageScope?.normalizedMac,
            selectedKeys = selectedKeys,
            deviceType = pageScope?.deviceType ?: DeviceType.HERA_CLIP,
        )

    internal fun publishRows() {
        _items.value = DeviceFileManagerLogic.buildListItems(
            dirs = DeviceFileManagerLogic.sortDirectories(dirs + loadedFilesByDir.keys),
            loadedFilesByDir = loadedFilesByDir,
            cachedFileCounts = cachedFileCounts,
            expandedDirs = expandedDirs,
            loadingDirs = setOfNotNull(groupSelectionScanningDirectory),
            syncedKeys = SyncedDeviceFileStore.buildSyncedKeySet(pageScope?.normalizedMac),
            dismissedKeys = emptySet(),
            localImportedFiles = localImportedFiles,
            remoteStates = remoteStates,
            deviceMac = pageScope?.normalizedMac,
            selectedKeys = selectedKeys,
            failedDirs = failedDirs,
            deviceType = pageScope?.deviceType ?: DeviceType.HERA_CLIP,
            chipBucket = chipBucket(),
            completeDirs = completeSelectionDirectories,
        )
    }

    fun toggleDirectory(dir: String) {
        expandedDirs = if (dir in expandedDirs) expandedDirs - dir else expandedDirs + dir
        publishRows()
    }

    fun toggleSelection(row: DeviceFileRow) {
        selectedKeys = DeviceFileManagerLogic.toggleSelection(selectedKeys, row.selectionKey)
        publishRows()
    }

    fun setChipFilter(filter: ChipFilter) {
        chipFilter = filter
        publishRows()
    }

    fun requestSelectAll() {
        // Setting the flag and consuming it at once makes an immediate request select all, just as
        // a request consumed later would.
        selectAllRequested = true
        consumeSelectAllRequest()
    }

    fun selectGroup(dir: String, action: DeviceFileGroupSelectionAction) {
        // Incremented before the scope and session checks, so even a call that returns early
        // outdates earlier group requests.
        val request = ++groupSelectionGeneration
        val scope = pageScope ?: return
        val session = manager.currentDeviceControlSession() ?: return
        // Uses the current readGeneration without bumping it, so a later loadFiles or
        // onDisconnected makes this group's ticket stale.
        val ticket = DeviceFilePageReadTicket(scope, session.transportEpoch, readGeneration)
        val previous = groupSelectionJob
        groupSelectionDirectory = dir
        groupSelectionJob = viewModelScope.launch {
            with(SelectDirectory()) {
                // The running load, the previous group job, the chip filter and the selection are
                // taken as they stand at the call and passed to SelectDirectory.
                selectDirectory(loadJob, previous, ticket, request, dir, chipFilter, selectedKeys, action)
            }
        }
    }
}
