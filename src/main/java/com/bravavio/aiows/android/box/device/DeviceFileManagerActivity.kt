/*
 * Shows the files stored on one device, grouped by directory, and lets the user select, import,
 * play and follow the deletion of them. onCreate fixes the page scope from the intent's bound
 * target, or from the active device and current account generation. It then wires the adapter and
 * buttons to DeviceFileManagerViewModel and starts collectors for items, load errors, connection,
 * bound devices, runtime status, recording, deletion tasks, catalog evidence and recovery, import
 * tasks and sync state, each given this activity. The internal render and mode methods share the
 * fields below as page state. Import read-only mode is entered with a task and left only through
 * maybeExitImportReadOnly.
 */
package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.adapter.DeviceFileAdapter
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.databinding.ActivityDeviceFileManagerBinding
import com.bravavio.aiows.android.databinding.SheetDeviceFileActionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists the recordings on the page device by directory, with selection, chips and the deletion
 * status of the device's files. The page is scoped to one device: the active one, or the bound
 * device named in the intent.
 */
class DeviceFileManagerActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityDeviceFileManagerBinding
    internal val viewModel: DeviceFileManagerViewModel by viewModels()
    internal lateinit var bleDeviceManager: BleDeviceManager
    internal lateinit var adapter: DeviceFileAdapter
    internal lateinit var coordinator: DeviceDeletionCoordinator
    /**
     * Set by enterImportReadOnly; while non-null the page cannot leave read-only mode, and
     * canStartNewImport decides from it whether the import button is enabled.
     */
    internal var activeImportTask: ImportTask? = null
    /**
     * While true, the bottom actions and the sheet's import entries stay hidden.
     */
    internal var importReadOnlyMode = false
    /**
     * Both dialogs are dismissed in onDestroy and when a write-protected import begins; a new file
     * sheet also dismisses any sheet already held here.
     */
    internal var confirmDialog: Dialog? = null
    internal var fileActionDialog: Dialog? = null
    /**
     * Deletion tasks currently shown; the retry button takes their ids at click time, and
     * renderDeletionStatus picks its label from them.
     */
    internal var visibleDeletionTasks: List<DeviceDeletionTask> = emptyList()
    /**
     * Passed with the visible tasks to shouldShowStatus to decide whether the deletion status bar
     * shows.
     */
    internal var deletionStorageFailed = false
    internal var deletionTaskIdsOnEntry: Set<String> = emptySet()
    internal var displayedDeletedIds: Set<String> = emptySet()
    /**
     * Set true when a space event is rendered, or on the fallback path when a last known space
     * exists.
     */
    internal var deviceSpaceLoaded = false
    /**
     * Starts as whether the page device is an MR20.
     */
    internal var mr20SpacePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceFileManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bleDeviceManager = BleDeviceManager.getInstance(this)
        // The deletion coordinator comes from FileSyncCoordinator; its repository supplies the
        // entry snapshot taken below.
        coordinator = FileSyncCoordinator.getInstance(this).deletionCoordinator
        // A target is present only when the page was opened through forBoundDevice; its own
        // account epoch and device ref then define the scope.
        val target = intent.boundDetails(EXTRA_TARGET)
        viewModel.boundTarget = target
        viewModel.pageScope = if (target != null) {
            DeviceImportPresentationScope.of(
                target.accountEpoch,
                DeviceRef(target.normalizedMac, DeviceType.fromApiValue(target.rawDeviceType)),
            )
        } else {
            // Without a target, the scope is the active device under the current account
            // generation, and it may come back null, which the next check handles.
            DeviceImportPresentationScope.of(
                AccountEpochGates.get(this).snapshot().generation,
                bleDeviceManager.activeDeviceRef.value,
            )
        }
        // Finishing here returns before the adapter and listeners are set up, so the lateinit
        // adapter stays unset; onDestroy touches only the nullable dialogs.
        if (viewModel.pageScope == null) {
            finish()
            return
        }
        // Only the tasks still running on entry: one already finished must not close the page.
        deletionTaskIdsOnEntry = coordinator.repository.tasks.value.filter { it.phase.occupiesFile }.map { it.id }.toSet()
        // Row callbacks go straight to the view model, except more, which chooses between playback
        // and the action sheet.
        adapter = DeviceFileAdapter(
            onDirectoryClick = { viewModel.toggleDirectory(it.dir) },
            onToggle = { viewModel.toggleSelection(it) },
            onMore = { onFileMore(it) },
            onGroupSelection = { row, action -> viewModel.selectGroup(row.dir, action) },
        )
        binding.fileRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.fileRecyclerView.adapter = adapter
        binding.backBtn.setOnClickListener { finish() }
        binding.chipAll.setOnClickListener { viewModel.setChipFilter(DeviceFileManagerViewModel.ChipFilter.ALL) }
        binding.chipPending.setOnClickListener { viewModel.setChipFilter(DeviceFileManagerViewModel.ChipFilter.PENDING) }
        binding.chipImported.setOnClickListener { viewModel.setChipFilter(DeviceFileManagerViewModel.ChipFilter.IMPORTED) }
        binding.selectAllToggle.setOnClickListener { viewModel.requestSelectAll() }
        binding.importButton.setOnClickListener { viewModel.submitImport() }
        // Both retry buttons force a device query, while reconnect queries only when the page
        // device is connected.
        binding.errorRetryButton.setOnClickListener { viewModel.loadFiles(canQuery = true) }
        binding.directoryRetry.setOnClickListener { viewModel.loadFiles(canQuery = true) }
        binding.offlineReconnect.setOnClickListener { viewModel.loadFiles(canQuery = viewModel.isPageConnected()) }
        binding.deletionStatus.retry.setOnClickListener {
            // Ids are captured when tapped, so tasks that become visible later are not part of
            // this retry.
            lifecycleScope.launch { retryConfirmedDeletions(coordinator, visibleDeletionTasks.map { it.id }.toSet()) }
        }
        binding.deletionStatus.cancel.setOnClickListener { lifecycleScope.launch { cancelVisibleTasks(coordinator) } }
        binding.deletionStatus.check.setOnClickListener { lifecycleScope.launch { processDeletions(coordinator) } }

        lifecycleScope.launch {
            // Combining with readsFinished re-emits the current items whenever that flow changes,
            // so the empty and loading views are re-evaluated even when the list is unchanged. The
            // empty view and hiding of the loading view both wait for a payload, so an empty list
            // before the first load keeps the loading view.
            combine(viewModel.items, viewModel.readsFinished) { items, _ -> items }.collect { items ->
                adapter.submitItems(items)
                binding.emptyContainer.visibility =
                    if (items.isEmpty() && viewModel.currentPayload() != null) View.VISIBLE else View.GONE
                if (viewModel.currentPayload() != null) binding.loadingContainer.visibility = View.GONE
                refreshBottomActionProjection()
            }
        }
        lifecycleScope.launch {
            // A null message hides the error container and clears its text.
            viewModel.loadError.collect { message ->
                binding.errorContainer.visibility = if (message != null) View.VISIBLE else View.GONE
                binding.errorText.text = message
            }
        }
        // Every observer and collector runs in lifecycleScope, so all of them are cancelled when
        // the activity is destroyed.
        lifecycleScope.launch { ConnectionStateObserver(this@DeviceFileManagerActivity).observe() }
        lifecycleScope.launch { BoundDevicesObserver(this@DeviceFileManagerActivity).observe() }
        lifecycleScope.launch { DeviceRuntimeStatusObserver(this@DeviceFileManagerActivity).observe() }
        lifecycleScope.launch { RecordingStateObserver(this@DeviceFileManagerActivity).observe() }
        lifecycleScope.launch { observeDeletionTasks(coordinator, this@DeviceFileManagerActivity) }
        lifecycleScope.launch { observeCatalogEvidence(coordinator) }
        lifecycleScope.launch { collectCatalogRecoveryUpdates(this@DeviceFileManagerActivity) }
        lifecycleScope.launch {
            ImportTaskRepository.getInstance(this@DeviceFileManagerActivity).task
                .collect(ImportTaskCollector(this@DeviceFileManagerActivity))
        }
        lifecycleScope.launch {
            DeviceFileSyncManager.getInstance(this@DeviceFileManagerActivity).syncState
                .collect(FileSyncStateCollector(this@DeviceFileManagerActivity))
        }
        mr20SpacePending = isMr20Device()
        renderLoading()
    }

    override fun onStart() {
        super.onStart()
        // EventBus registration lasts only from onStart to onStop, so space replies posted while
        // the page is stopped do not reach onDeviceSpaceEvent.
        EventBusUtils.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    override fun onDestroy() {
        confirmDialog?.dismiss()
        fileActionDialog?.dismiss()
        super.onDestroy()
    }

    /** The Hera Clip's answer to the space query (the MR20's lands in the runtime status). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceSpaceEvent(event: AppEvent.DeviceSpaceEvent) {
        // MR20 space is read from the runtime status instead, and a reply while the page device is
        // disconnected is ignored.
        if (isMr20Device() || !viewModel.isPageConnected()) return
        deviceSpaceLoaded = true
        renderDeviceSpace(DeviceFileSyncManager.DeviceSpace(event.freeMb, event.totalMb), pending = false)
    }

    /** True while the active device is still the device this page was opened for. */
    internal fun currentPageScopeMatches(): Boolean {
        // Without a page scope nothing matches.
        val scope = viewModel.pageScope ?: return false
        // With no active device, the result is hasBoundPageTarget: a page opened for a bound
        // target can still match, while one opened for the active device cannot.
        val active = bleDeviceManager.activeDeviceRef.value ?: return viewModel.hasBoundPageTarget
        // Example: a scope of type MR20 and MAC m matches an active MR20 whose normalized MAC is
        // m, but not another device type with the same MAC.
        return active.type == scope.deviceType && active.normalizedMac == scope.normalizedMac
    }

    /**
     * A row's more: a recording kept on the phone or in the cloud opens for playback (the cloud
     * asked for its card where none is known); any other row opens its action sheet.
     */
    private fun onFileMore(row: DeviceFileRow) {
        val gate = AccountEpochGates.get(this)
        // With no owner fingerprint, or no captured owner, the tap does nothing.
        val owner = gate.snapshot().ownerFingerprint?.let(gate::capture) ?: return
        // A verified phone copy opens locally without a cloud lookup; otherwise the cloud is
        // asked, with the row's card id as it stands. Example: an IMPORTED row with no phone copy
        // and no card id runs a cloud lookup with that null or blank id.
        if (row.phoneCopyVerified || !row.cloudCardId.isNullOrBlank() || row.syncState == DeviceFileSyncState.IMPORTED) {
            lifecycleScope.launch {
                playOrLookupRecording(row, owner, row.cloudCardId, lookupCloud = !row.phoneCopyVerified, openLocal = row.phoneCopyVerified)
            }
            return
        }
        showFileActions(row)
    }

    /** The file's action sheet: import it (or import it again where its phone copy is gone), or cancel. */
    private fun showFileActions(row: DeviceFileRow) {
        val sheet = SheetDeviceFileActionsBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheet.root)
        sheet.sheetTitle.text = row.file.fileName
        sheet.sheetSubtitle.text = row.durationText
        // Both import entries need a connected page device and no read-only mode; otherwise the
        // sheet offers only cancel.
        val writable = !importReadOnlyMode && viewModel.isPageConnected()
        sheet.actionImport.isVisible = writable && DeviceFileManagerLogic.actionPolicy(row, false).canImport
        // Reimport shows where the phone copy can be restored or the source was trashed.
        sheet.actionReimport.isVisible = writable &&
            (DeviceFileManagerLogic.canRestorePhoneCopy(row) || row.trashedSourceReimport)
        // Both entries submit just this file through one listener, so import and reimport differ
        // only in which one is visible.
        val import = View.OnClickListener {
            dialog.dismiss()
            viewModel.submitImport(listOf(row.file))
        }
        sheet.actionImport.setOnClickListener(import)
        sheet.actionReimport.setOnClickListener(import)
        sheet.actionCancel.setOnClickListener { dialog.dismiss() }
        // Dismissing the previous sheet keeps at most one action sheet open.
        fileActionDialog?.dismiss()
        fileActionDialog = dialog
        dialog.show()
    }

    /**
     * Reads the type from the page scope set in onCreate, not from the active device.
     */
    internal fun isMr20Device(): Boolean = viewModel.pageScope?.deviceType == DeviceType.MR20

    internal fun renderLoading() {
        binding.loadingContainer.visibility = View.VISIBLE
        binding.emptyContainer.visibility = View.GONE
        binding.bottomActions.visibility = View.GONE
    }

    internal fun renderDeviceCard() {
        val scope = viewModel.pageScope ?: return
        val connected = viewModel.isPageConnected()
        // Bound devices are matched on normalized MAC; with no match the card shows the page's MAC
        // as its name.
        val summary = bleDeviceManager.boundDevices.value.firstOrNull {
            DeviceBindingState.normalizeMac(it.fullMac) == scope.normalizedMac
        }
        binding.deviceCardName.text = summary?.serverName ?: scope.normalizedMac
        binding.deviceConnectionTag.setText(if (connected) R.string.device_connected else R.string.device_connection_disconnected)
        binding.offlineNotice.visibility = if (connected) View.GONE else View.VISIBLE
        // A disconnected device shows no battery, even if a live percent is still held.
        val battery = bleDeviceManager.deviceRuntimeStatus.value.liveBatteryPercent?.takeIf { connected }
        binding.fileHeaderBattery.visibility = if (battery != null) View.VISIBLE else View.GONE
        binding.deviceBatteryText.text = battery?.let { "$it%" }
        // A disconnected page puts the rows into read-only mode.
        adapter.setConnectionReadOnly(!connected)
    }

    internal fun renderDeviceSpace(space: DeviceFileSyncManager.DeviceSpace?, pending: Boolean) {
        // For an unknown space, the empty track stays visible only while a reply is pending, with
        // its text cleared and the fill at zero.
        if (space == null) {
            binding.deviceStorageTrack.visibility = if (pending) View.VISIBLE else View.GONE
            binding.deviceSpaceText.text = null
            binding.deviceStorageFill.scaleX = 0f
            return
        }
        binding.deviceStorageTrack.visibility = View.VISIBLE
        // Example: total 1000 and free 250 give "750MB / 1000MB" and a fill scale of 0.75 growing
        // from the left edge (pivotX 0); a zero total leaves the fill at zero instead of dividing
        // by it.
        binding.deviceSpaceText.text = "${space.totalMb - space.freeMb}MB / ${space.totalMb}MB"
        binding.deviceStorageFill.pivotX = 0f
        binding.deviceStorageFill.scaleX =
            if (space.totalMb > 0) (space.totalMb - space.freeMb).toFloat() / space.totalMb else 0f
    }

    /**
     * Copies an MR20 runtime storage reading into the form that renderDeviceSpace takes.
     */
    internal fun toLegacySpace(storage: DeviceStorageStatus): DeviceFileSyncManager.DeviceSpace =
        DeviceFileSyncManager.DeviceSpace(storage.freeMb, storage.totalMb)

    /** Asks the device for its space; when the query cannot be sent, the last known space shows. */
    internal fun queryDeviceSpaceWithFallback() {
        val syncManager = DeviceFileSyncManager.getInstance(this)
        // For an MR20, the cached runtime storage is rendered first and marked pending when none
        // is cached; shouldQueryMr20SpaceOnPageEntry then decides from connection and cache
        // whether to query as well.
        if (isMr20Device()) {
            val cached = bleDeviceManager.deviceRuntimeStatus.value.storage
            renderDeviceSpace(cached?.let(::toLegacySpace), pending = cached == null)
            if (!shouldQueryMr20SpaceOnPageEntry(viewModel.isPageConnected(), cached)) return
        }
        // A false return means the query was not sent; for a device other than the MR20, a sent
        // query is answered through onDeviceSpaceEvent.
        if (!syncManager.queryDeviceSpace()) {
            val last = syncManager.lastDeviceSpace()
            // deviceSpaceLoaded follows whether a last known space existed; with none, the track
            // is hidden.
            deviceSpaceLoaded = last != null
            renderDeviceSpace(last, pending = false)
        }
    }

    internal fun refreshQuarantineNotice() {
        // Always hides the notice; nothing in this method shows it.
        binding.quarantineNotice.visibility = View.GONE
    }

    internal fun refreshBottomActionProjection() {
        val connected = viewModel.isPageConnected()
        // Bottom actions need an editable, connected page and at least one selection; the count
        // text updates even while they are hidden.
        val selected = DeviceFileManagerLogic.selectedCount(viewModel.selectedKeys)
        binding.selectAllToggle.visibility =
            if (DeviceFileManagerLogic.shouldShowSelectAll(importReadOnlyMode, connected)) View.VISIBLE else View.GONE
        binding.bottomActions.visibility =
            if (!importReadOnlyMode && connected && selected > 0) View.VISIBLE else View.GONE
        binding.selectedCountText.text = selected.toString()
        // Import stays disabled while canStartNewImport rejects the active task.
        binding.importButton.isEnabled = DeviceFileManagerLogic.canStartNewImport(activeImportTask)
    }

    internal fun renderDeletionStatus() {
        // Visibility depends on the tasks and the storage failure flag, but the label is set only
        // when a primary task exists; otherwise the previous label remains.
        val show = DeviceDeletionPresentation.shouldShowStatus(visibleDeletionTasks, deletionStorageFailed)
        binding.deletionStatus.root.visibility = if (show) View.VISIBLE else View.GONE
        val primary = DeviceDeletionPresentation.primary(visibleDeletionTasks) ?: return
        binding.deletionStatus.status.setText(
            DeviceDeletionPresentation.label(primary, viewModel.isPageConnected()),
        )
    }

    /**
     * Takes the running import; a write-protected one also closes any open confirm or file dialog.
     */
    internal fun enterImportReadOnly(task: ImportTask, writeProtected: Boolean) {
        activeImportTask = task
        importReadOnlyMode = true
        adapter.setImportTask(task)
        binding.importReadOnlyNotice.visibility = View.VISIBLE
        if (writeProtected) {
            confirmDialog?.dismiss()
            fileActionDialog?.dismiss()
        }
        refreshBottomActionProjection()
    }

    /** Leaves read-only mode once no import runs and none is being submitted. */
    internal fun maybeExitImportReadOnly() {
        // Read-only mode is kept when the page is not in it, when a task is still held, or when a
        // submission is in flight.
        if (!importReadOnlyMode || activeImportTask != null || viewModel.isImportSubmitting()) return
        importReadOnlyMode = false
        adapter.setImportTask(null)
        binding.importReadOnlyNotice.visibility = View.GONE
        // Files are reloaded from the device only when it is connected; otherwise the list stays
        // as it was.
        if (viewModel.isPageConnected()) viewModel.loadFiles(canQuery = true)
        refreshBottomActionProjection()
    }

    companion object {
        /**
         * Key under which forBoundDevice stores the target and onCreate reads it; an intent from
         * forCurrentDevice carries no target, so that page is scoped to the active device.
         */
        private const val EXTRA_TARGET = "device_files.target"

        /** Opens the page for the active device, which must be [target]. */
        internal fun forCurrentDevice(context: Context, target: BoundDeviceDetailsTarget): Intent =
            Intent(context, DeviceFileManagerActivity::class.java)

        /** Opens the page for one bound device, which need not be the active one. */
        internal fun forBoundDevice(context: Context, target: BoundDeviceDetailsTarget): Intent =
            Intent(context, DeviceFileManagerActivity::class.java).putBoundDetails(target, EXTRA_TARGET)
    }
}
