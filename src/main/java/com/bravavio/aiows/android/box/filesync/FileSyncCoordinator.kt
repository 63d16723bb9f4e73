package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.CardProPairingCatalogGate
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.file.FileSyncManager
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.repository.RecorderRepository
import com.ralsanix.ai.box.sdk.wifi.WifiFileClient
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The app-wide owner of device file sync: it joins the device's file channel
 * ([DeviceFileSyncManager]), the import of device files into cards, the device file deletions
 * ([DeviceDeletionCoordinator]) and the sync state the home screen shows.
 */
class FileSyncCoordinator private constructor(context: Context) {
    val context: Context = context.applicationContext
    val fileSyncManager: DeviceFileSyncManager = DeviceFileSyncManager.getInstance(this.context)
    internal val deletionCoordinator: DeviceDeletionCoordinator =
        DeviceDeletionCoordinator(this.context).also { it.runPass = { runDeviceDeletionPass() } }
    val importTaskRepository: ImportTaskRepository get() = ImportTaskRepository.getInstance(context)

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var fileSyncStatusCallback: FileSyncStatusCallback? = null

    private val _syncStatus = MutableStateFlow(FileSyncStatus(DeviceFileSyncManager.FileSyncState.IDLE))

    val syncStatus: StateFlow<FileSyncStatus> = _syncStatus.asStateFlow()

    val catalogCheckIdentity: StateFlow<DeviceCatalogCheckIdentity?> get() = fileSyncManager.catalogCheckIdentity

    /** Publishes a sync status to the flow, the manager's state and the screen callback. */
    fun updateStatusView(status: FileSyncStatus) {
        _syncStatus.value = status
        fileSyncManager.updateSyncState(status.state)
        val callback = fileSyncStatusCallback ?: return
        mainHandler.post { callback.onFileSyncStatusUpdate(status) }
    }
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Deletions an import held back get their turn once it leaves the running state.
        scope.launch { importTaskRepository.task.collect(DeviceDeletionWakeCollector(deletionCoordinator)) }
    }

    internal val syncState: StateFlow<DeviceFileSyncManager.FileSyncState> get() = fileSyncManager.syncState

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    @Volatile
    private var recordingInProgress = false

    /** Set when a device recording pre-empted a running transfer; cleared once it is resumed. */
    internal val _pausedByRecording = MutableStateFlow(false)

    val pausedByRecording: StateFlow<Boolean> = _pausedByRecording.asStateFlow()

    /** The MR20 file whose Wi-Fi transfer waits for recovery; the home screen shows a notice for it. */
    internal val recoveryUi = MutableStateFlow<AutomaticImportRecoveryUi?>(null)

    val automaticRecoveryUi: StateFlow<AutomaticImportRecoveryUi?> = recoveryUi.asStateFlow()

    /** Files of a batch a recording interrupted, waiting for the user to confirm the resume. */
    @Volatile
    internal var pendingResumeFiles: List<DeviceFileSyncManager.DeviceFile> = emptyList()

    internal val autoImportGate = AutoImportGate()

    internal val interruptedImportRecovery = InterruptedImportRecovery()

    /** The import task's reconcile and failure landings, on the evidence of the live link, catalog and ledger. */
    internal val importTaskOrchestrator: ImportTaskOrchestrator by lazy {
        ImportTaskOrchestrator(importTaskRepository, LiveImportEvidence(this))
    }

    @Volatile
    internal var interruptedImportRecoveryJob: Job? = null

    /** The identity and BLE session that handed an MR20 transfer over to Wi-Fi recovery. */
    @Volatile
    internal var retiredWifiRecoverySession: Pair<ImportTaskIdentity, DeviceSession>? = null

    /** A batch a card recording held back; it is retired or refreshed once its import task ends. */
    @Volatile
    internal var cardRecordingBacklog: CardRecordingBacklog? = null

    internal data class CardRecordingBacklog(val session: DeviceSession?, val identity: ImportTaskIdentity)

    internal val coordinatorScope: CoroutineScope get() = scope

    internal val deviceCatalogRefreshCoordinator: DeviceCatalogRefreshCoordinator by lazy {
        DeviceCatalogRefreshCoordinator(scope) { trigger -> refreshDeviceCatalogOnTrigger(trigger) }
    }

    internal val mr20CatalogSource: Mr20BleCatalogSource by lazy { Mr20BleCatalogSource(context) }

    /** The MR20's import transports: an import starts on BLE and the selector may boost it to Wi-Fi. */
    internal val mr20BleImportTransport: Mr20BleImportTransport by lazy { Mr20BleImportTransport(context, Mr20ImportTaskLifecycle(this)) }
    internal val mr20WifiImportTransport: Mr20WifiImportTransport by lazy { Mr20WifiImportTransport(context, Mr20ImportTaskLifecycle(this)) }
    internal val mr20ImportTransport: Mr20ImportTransportSelector by lazy {
        Mr20ImportTransportSelector(mr20BleImportTransport, mr20WifiImportTransport, {
            Mr20WifiTransferPolicy(DeviceProfileRegistry.profileFor(DeviceType.MR20)?.capabilities?.wifiFileTransfer == true)
        })
    }

    /** The control session the MR20's last catalog was read in; its files are imported under it. */
    @Volatile
    private var mr20CatalogSessionEpoch: Long? = null

    val mr20FileDeleteManager: Mr20FileDeleteManager by lazy {
        Mr20FileDeleteManager(Mr20DeleteCatalogSourceAdapter(this), Mr20BleDeleteTransport(context))
    }

    /** The device SDK's transfer of the BLE client set by [initialize]. */
    @Volatile
    internal var transferManager: FileSyncManager? = null

    @Volatile
    private var bleClient: BleClient? = null

    @Volatile
    private var autoFileCheckJob: Job? = null

    @Volatile
    private var foreground = false

    @Volatile
    private var syncJob: Job? = null

    @JvmName("requireFileSyncManager")
    fun getFileSyncManager(): DeviceFileSyncManager = fileSyncManager

    fun setActivity(activity: Activity?) {
        activityRef = activity?.let(::WeakReference)
    }

    fun onAppForeground() {
        foreground = true
        deletionCoordinator.wakeUp()
        interruptedImportRecovery.enterForeground()
        interruptedImportRecoveryJob = scope.launch { recoverInterruptedImportOnForeground() }
    }

    fun onAppBackground() {
        foreground = false
        interruptedImportRecovery.leaveForeground()
    }

    internal fun isAppForeground(): Boolean = foreground

    internal fun setRecordingInProgress(recording: Boolean) {
        recordingInProgress = recording
    }

    fun isRecordingInProgress(): Boolean = recordingInProgress

    fun isFileSyncInProgress(): Boolean = when (syncState.value) {
        DeviceFileSyncManager.FileSyncState.CHECKING_FILES,
        DeviceFileSyncManager.FileSyncState.FILES_FOUND,
        DeviceFileSyncManager.FileSyncState.CONNECTING_WIFI,
        DeviceFileSyncManager.FileSyncState.WIFI_CONNECTED,
        DeviceFileSyncManager.FileSyncState.SYNCING,
        -> true
        else -> false
    }

    /** The device's file channel is held by a file check, a transfer or a storage command. */
    fun isFileTransferChannelBusy(): Boolean =
        fileSyncManager.isFileTransferChannelBusy || isFileSyncInProgress() || syncJob?.isActive == true

    /** Busy for anything but the cellular config exchange, which shares the channel. */
    fun isFileChannelBusyExcludingCellularConfig(): Boolean = isFileTransferChannelBusy()

    /** A pairing catalog waits while the device's file list is being read. */
    fun shouldWaitForRecordingCatalog(): Boolean =
        syncState.value == DeviceFileSyncManager.FileSyncState.CHECKING_FILES

    fun hasCardRecordingPause(): Boolean = _pausedByRecording.value

    /**
     * A device recording takes the channel from a transfer. True when a transfer was running and
     * is now marked as paused by the recording.
     */
    fun noteDeviceRecordingPreemption(): Boolean {
        if (!isFileSyncInProgress()) return false
        _pausedByRecording.value = true
        return true
    }

    fun cancelFileSync(reason: SyncStopReason) {
        val job = syncJob
        syncJob = null
        job?.cancel()
        fileSyncManager.trackCancellation(job)
        Log.i(TAG, "sync cancelled: $reason")
        fileSyncManager.updateSyncState(DeviceFileSyncManager.FileSyncState.IDLE)
    }

    suspend fun awaitCancellationSettled(timeoutMs: Long): Boolean =
        fileSyncManager.awaitCancellationSettled(timeoutMs)

    /** Stops the import running on [active] before another device is added; true once the file channel is free. */
    internal suspend fun stopImportForDeviceAddition(accountEpoch: Long, active: DeviceRef?): Boolean {
        if (!BleDeviceManager.getInstance(context).isCurrentAccountEpoch(accountEpoch)) return false
        cancelFileSync(SyncStopReason.USER_PAUSE)
        return awaitCancellationSettled(5_000L) && !isFileTransferChannelBusy()
    }

    /** Runs one sync job at a time; a running job keeps the channel busy. */
    internal fun launchSync(block: suspend CoroutineScope.() -> Unit): Job? {
        if (syncJob?.isActive == true) return null
        return scope.launch(block = block).also {
            syncJob = it
            fileSyncManager.trackSyncWorker(it)
        }
    }

    /**
     * Files awaiting review on [deviceMac], or on the active device when none is given: the files of
     * its last scan not imported yet, else the last verified count.
     */
    suspend fun countDeviceFilesForReview(deviceMac: String? = null): Int {
        val active = BleDeviceManager.peekInstance()?.activeDeviceRef?.value
        val mac = deviceMac ?: active?.normalizedMac
        val scan = fileSyncManager.cachedScan()?.takeIf { it.mac == mac }
        if (mac == null || scan == null) return DeviceFileReviewCountCache.read(mac)?.count ?: 0
        val evidence = DeviceFileEligibility.Evidence(SyncedDeviceFileStore.buildSyncedKeySet(mac), LocalImportedDeviceFiles.load(context, false, mac))
        return DeviceFileEligibility.pendingFilesFromScan(mac, scan.files, evidence, active?.type ?: DeviceType.UNKNOWN).size
    }

    /** Sets the BLE client whose audio notifications and MCU messages carry device files. */
    fun initialize(client: BleClient) {
        startAutoFileCheck()
        if (bleClient === client && transferManager != null) return
        transferManager?.abortTransfer()
        bleClient = client
        val recorder = RecorderRepository(client)
        fileSyncManager.commands = object : DeviceFileSyncManager.ControlCommands {
            override fun querySpace() = recorder.querySpace()
            override fun wifiVersion() = recorder.wifiVersion()
            override fun wifiState(onWritten: (() -> Unit)?) = recorder.wifiState(onWritten)
            // An MR20 takes its own frame (its protocol's YJJ_BLE&USB&n); the SDK's repository speaks the Hera Clip's.
            override fun setUsbFileRead(enabled: Boolean) {
                val session = BleDeviceManager.getInstance(context).currentDeviceControlSession()
                if (session?.ref?.type != DeviceType.MR20) return recorder.setUsbFileRead(enabled)
                DeviceProfileRegistry.profileFor(DeviceType.MR20)?.protocol?.let { client.write(it.buildSetUsbFileRead(enabled)) }
            }
        }
        transferManager = FileSyncManager(client, WifiFileClient(scope), scope)
        fileSyncManager.syncListener = com.bravavio.aiows.android.home.wifi.WifiProvisioningCoordinator.getInstance(context)
    }

    /** Starts the watchers that check the device's files when the control link becomes ready. */
    fun startAutoFileCheck() {
        if (autoFileCheckJob?.isActive == true) return
        val manager = BleDeviceManager.getInstance(context)
        // HeraApp's foreground call reaches only a coordinator that exists by then; one made later (the
        // app's start after its process ended) takes the foreground the device manager is in.
        if (!foreground && manager.isAppInForeground()) onAppForeground()
        autoFileCheckJob = scope.launch {
            launch { watchControlReadiness(manager, this@FileSyncCoordinator) }
            // An interrupted import is reconciled on the link's reconnect edge and whenever its task changes.
            launch { manager.connectionState.collect(ReconnectTriggerCollector(kotlin.jvm.internal.Ref.BooleanRef(), this@FileSyncCoordinator)) }
            launch { importTaskRepository.task.collect(ImportTaskReconcileCollector(this@FileSyncCoordinator, manager)) }
            // Deletions that waited for the recorder get their turn once its control link is ready again.
            launch {
                val wake = FileSyncWakeCollector(this@FileSyncCoordinator)
                manager.getControlReadinessChanges().collect { wake.emit(manager.isControlLinkReady()) }
            }
        }
    }

    /** After a recording stops, the device's file list is checked again. */
    fun checkDeviceFilesAfterRecordingStop() {
        requestCatalogRefresh(DeviceCatalogRefreshTrigger.RECORDING_STOPPED)
    }

    /** The stop check has handed over; automatic imports held back for the recording may start. */
    fun onRecordingStopCheckSettled(session: DeviceSession?, channelSettled: Boolean) {
        if (!channelSettled) return
        val scope = currentAutoImportScope() ?: return
        if (session != null && session.ref.normalizedMac != scope.normalizedMac) return
        autoImportGate.releaseDeferredAfterRecording(scope)
    }

    fun switchToWifiTransfer() {
        transferManager?.switchToWifiChannel()
    }

    /** MCU messages of the current control session that concern the device's files. */
    fun handleMcuMessage(message: McuMessage, sourceSession: DeviceSession? = null) {
        if (sourceSession != null &&
            sourceSession != BleDeviceManager.getInstance(context).currentDeviceControlSession()
        ) return
        when (message) {
            is McuMessage.Space -> {
                fileSyncManager.onDeviceSpace(DeviceFileSyncManager.DeviceSpace(message.freeMb, message.totalMb))
                EventBusUtils.post(AppEvent.DeviceSpaceEvent(message.freeMb, message.totalMb))
            }
            is McuMessage.UsbFileReadState -> {
                fileSyncManager.onUsbFileReadState(message.state == 1)
                EventBusUtils.post(AppEvent.UsbFileReadStateEvent(message.state == 1))
            }
            is McuMessage.WifiInfo -> fileSyncManager.wifiNegotiator.onWifiInfo(message).also {
                fileSyncManager.syncListener?.onWifiInfoReceived(message.ssid, message.pwd)
            }
            is McuMessage.WifiVersion -> fileSyncManager.syncListener?.onWifiVersionReceived(message.version)
            is McuMessage.WifiState -> fileSyncManager.wifiNegotiator.onWifiState(message)
            is McuMessage.WifiOn -> fileSyncManager.wifiNegotiator.onWifiOn(message)
            is McuMessage.Status -> fileSyncManager.deviceFileCatalog.onStatus(message)
            is McuMessage.Dir -> fileSyncManager.deviceFileCatalog.onDir(message)
            is McuMessage.DirSum -> fileSyncManager.deviceFileCatalog.onDirSum(message)
            is McuMessage.FileInfo -> fileSyncManager.deviceFileCatalog.onFileInfo(message)
            is McuMessage.FileListEnd -> fileSyncManager.deviceFileCatalog.onFileListEnd(message)
            else -> Unit
        }
        transferManager?.handleMcuMessage(message)
    }

    /** Audio notifications carry the bytes of a BLE file transfer; outside one they are dropped. */
    fun handleAudioData(payload: ByteArray) {
        transferManager?.writeToFile(payload)
    }

    /** Drops the device-file check that waits for the current link. */
    fun cancelPendingFileDiscovery() {
        fileSyncManager.updateCatalogCheckIdentity(null)
        scope.launch { deviceCatalogRefreshCoordinator.cancelAndClear() }
    }

    /** The control link dropped: its file check and BLE transfer end with it. */
    fun onControlLinkDisconnected(session: DeviceSession?) {
        Log.i(TAG, "control link lost (${session?.ref?.type})")
        cancelPendingFileDiscovery()
        transferManager?.abortTransfer()
        fileSyncManager.invalidateDeviceFileScanCache("control link lost")
        if (isFileSyncInProgress()) cancelFileSync(SyncStopReason.LINK_LOST)
    }

    /** The open account's import scope for the active device, or null. */
    internal fun currentAutoImportScope(): DeviceImportPresentationScope? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        return DeviceImportPresentationScope.of(
            snapshot.generation.takeIf { snapshot.state == AccountEpochGate.State.OPEN },
            BleDeviceManager.getInstance(context).activeDeviceRef.value
        )
    }

    /** True while the device's file list of [scope] is being read. */
    fun isCheckingDeviceFiles(scope: DeviceImportPresentationScope?): Boolean =
        scope != null && syncState.value == DeviceFileSyncManager.FileSyncState.CHECKING_FILES &&
            catalogCheckIdentity.value?.scope == scope

    /** The user confirmed automatic import while pairing [device]: its file list is read. */
    fun onPairingAutomaticImportConfirmed(device: DeviceRef, epoch: Long) {
        val expected = DeviceImportPresentationScope.of(epoch, device) ?: return
        requestCatalogRefresh(DeviceCatalogRefreshTrigger.READY) {
            onPairingAutomaticImportConfirmedStillCurrent(expected, device, epoch)
        }
    }

    internal fun onPairingAutomaticImportConfirmedStillCurrent(
        expected: DeviceImportPresentationScope,
        device: DeviceRef,
        expectedEpoch: Long,
    ): Boolean =
        currentAutoImportScope() == expected &&
            BleDeviceManager.getInstance(context).activeDeviceRef.value?.normalizedMac == device.normalizedMac &&
            AccountEpochGates.get(context).snapshot().generation == expectedEpoch

    /** The pairing screen released the catalog it held back; the file list is read now. */
    fun onPairingCatalogReadyDeferred(device: DeviceRef, epoch: Long, bindingId: Int) {
        val expected = DeviceImportPresentationScope.of(epoch, device) ?: return
        requestCatalogRefresh(DeviceCatalogRefreshTrigger.READY) {
            onPairingCatalogReadyDeferredStillCurrent(expected, device, epoch, bindingId)
        }
    }

    internal fun onPairingCatalogReadyDeferredStillCurrent(
        expected: DeviceImportPresentationScope,
        device: DeviceRef,
        expectedEpoch: Long,
        bindingId: Int,
    ): Boolean =
        onPairingAutomaticImportConfirmedStillCurrent(expected, device, expectedEpoch) &&
            BleDeviceManager.getInstance(context).automaticImportBindingId(device, expectedEpoch) == bindingId

    internal fun requestCatalogRefresh(
        trigger: DeviceCatalogRefreshTrigger,
        stillCurrent: (() -> Boolean)? = null,
    ) {
        deviceCatalogRefreshCoordinator.request(trigger, stillCurrent)
    }

    internal fun dispatchCatalogRefresh(trigger: DeviceCatalogRefreshTrigger) {
        deviceCatalogRefreshCoordinator.request(trigger)
    }

    /** The card recording's batch finished importing: the backlog it held is done. */
    internal fun retireCompletedCardRecordingBatch(identity: ImportTaskIdentity) {
        if (cardRecordingBacklog?.identity?.sameTask(identity) == true) cardRecordingBacklog = null
    }

    /** The control session whose file list was last checked when it became ready. */
    @Volatile
    private var readyCheckedSession: DeviceSession? = null

    /**
     * The control link is usable again: once per control session the active device's file list is
     * read and its files not imported yet are started. While a pairing page holds the catalog back
     * the check is only remembered; the page's release reads it ([onPairingCatalogReadyDeferred]).
     */
    internal fun recoverImportAfterControlBecomesAvailable() {
        val manager = BleDeviceManager.getInstance(context)
        val session = manager.currentDeviceControlSession() ?: return
        if (!manager.isControlLinkReady() || readyCheckedSession == session) return
        val scope = currentAutoImportScope()?.takeIf { it.normalizedMac == session.ref.normalizedMac } ?: return
        readyCheckedSession = session
        val bindingId = manager.automaticImportBindingId(session.ref, scope.accountEpoch)
        if (bindingId != null && CardProPairingCatalogGate.blocks(session.ref, scope.accountEpoch, bindingId, readyCheck = true)) return
        requestCatalogRefresh(DeviceCatalogRefreshTrigger.READY) { manager.currentDeviceControlSession() == session }
    }

    /** Reconciles the stored import task on [trigger]; a task the reconcile resumes is started again. */
    internal suspend fun reconcileImportTask(trigger: ImportTaskReconciler.Trigger) {
        resumeImportAfterReconcile(trigger)
    }

    /** A Wi-Fi import stopped at a file boundary for deletion checks: the deletion runner gets its turn. */
    internal suspend fun pauseImportForDeletion(identity: ImportTaskIdentity) {
        deletionCoordinator.wakeUp()
    }

    /** Files held after a Wi-Fi batch stay waiting in their import task for the next start. */
    internal suspend fun holdConnectionImportQueue(identity: ImportTaskIdentity): Boolean = true

    /**
     * Drops the recovery notice of [identity]; with [retireSession] the BLE session it handed over
     * to Wi-Fi recovery is forgotten too.
     */
    internal fun clearAutomaticRecoveryUi(identity: ImportTaskIdentity, retireSession: Boolean = true) {
        if (recoveryUi.value?.identity?.sameAttempt(identity) == true) recoveryUi.value = null
        if (retireSession && retiredWifiRecoverySession?.first?.sameAttempt(identity) == true) {
            retiredWifiRecoverySession = null
        }
    }

    /**
     * A manual import is current while its scope is the open account's active device; with
     * [requireSameSession] the BLE session it was chosen in must still be the live one.
     */
    internal fun isManualImportScopeCurrent(submission: ManualImportSubmission, requireSameSession: Boolean = true): Boolean =
        currentAutoImportScope() == submission.scope &&
            (!requireSameSession ||
                BleDeviceManager.getInstance(context).getBleClient()?.currentSessionEpoch() == submission.sessionEpoch)

    /** A manual start is always allowed; an automatic one only while the device's automatic import is on. */
    internal fun importOriginAllowed(origin: SyncStartOrigin, device: DeviceRef, epoch: Long): Boolean =
        origin == SyncStartOrigin.MANUAL || DeviceAutoImportStore.read(device, epoch)

    /** Whether this connection may import [fileKey] on its own, by the stored connection choice of [scope]. */
    internal suspend fun permitsConnectionAutomaticFile(scope: DeviceImportPresentationScope, fileKey: String): Boolean {
        val choices = importTaskRepository.snapshot()?.connectionChoices.orEmpty().filter { it.scope == scope }
        if (choices.size > 1) return false
        return DeviceImportConnectionPolicy.permitsAutomaticFile(choices.singleOrNull(), scope, fileKey)
    }

    /** A batch a recording pre-empted is still offered for the device it was read from. */
    internal fun isSnapshotStillValid(snapshot: DeviceFileSyncManager.DeviceFileScanCache): Boolean {
        val active = BleDeviceManager.getInstance(context).activeDeviceRef.value ?: return false
        return snapshot.mac?.equals(active.mac, ignoreCase = true) == true
    }

    /** Tells the user on screen that a recording paused the import. */
    internal fun showRecordingPreemptToast() {
        val activity = activityRef?.get() ?: return
        mainHandler.post { ToastHelper.showMessageSafe(activity, R.string.import_bar_paused_recording_reason) }
    }

    internal fun hasResumedActivity(): Boolean = foreground && activityRef?.get() != null

    /** Asks the user whether to resume the batch a recording interrupted. */
    internal fun requestResumeConfirm(files: List<DeviceFileSyncManager.DeviceFile>) {
        pendingResumeFiles = files
        _pausedByRecording.value = true
        updateStatusView(
            FileSyncStatus(DeviceFileSyncManager.FileSyncState.IDLE, files.size, 0, files.size, pausedByRecording = true)
        )
    }

    internal fun clearResumeAsk(reason: String) {
        Log.i(TAG, "resume ask cleared: $reason")
        pendingResumeFiles = emptyList()
        _pausedByRecording.value = false
    }

    internal fun publishStatus(status: FileSyncStatus) {
        updateStatusView(status)
    }

    /** Reads the MR20's file catalog again over BLE and starts the files this phone has not imported yet. */
    internal suspend fun refreshMr20Catalog() {
        val snapshot = (mr20CatalogSource.enumerate() as? Mr20CatalogResult.Success)?.snapshot ?: return
        Mr20CatalogFactsAdapter.persistDirectories(context, snapshot, snapshot.scope, snapshot.directories.map { it.name })
        val scope = currentAutoImportScope() ?: return
        mr20CatalogSessionEpoch = snapshot.scope.sessionEpoch
        val files = snapshot.directories.flatMap { it.files }
            .map { DeviceFileSyncManager.DeviceFile(it.directory, it.name, it.timeSeconds.toInt(), catalogSizeBytes = it.sizeBytes) }
        fileSyncManager.rememberScan(DeviceFileSyncManager.DeviceFileScanCache(scope.normalizedMac, files, System.currentTimeMillis()))
        handleFilesReadyForSync(scope, SyncStartOrigin.AUTO, SyncedDeviceFileStore.filterUnsynced(scope.normalizedMac, files))
    }

    fun currentOwnerFingerprint(): String? = AccountEpochGates.get(context).snapshot().ownerFingerprint

    /** Gives back the foreground run lease an MR20 import of [identity] held. */
    internal fun releaseMr20Foreground(identity: ImportTaskIdentity) {
        FileSyncService.deviceImportRuntime.release(identity)
    }

    /** Keeps the reimport selection of the owner in step with the import task. */
    internal fun noteReimportSelection(task: ImportTask) {
        val owner = currentOwnerFingerprint() ?: return
        Mr20ReimportSelections.observeTask(context, owner, task)
    }

    /** The device files of an import task's file list. */
    @JvmName("toDeviceFilesOf")
    internal fun toDeviceFiles(files: List<ImportTaskFile>): List<DeviceFileSyncManager.DeviceFile> =
        files.map { DeviceFileSyncManager.DeviceFile(it.dir, it.name, it.durationSec, catalogSizeBytes = it.catalogSizeBytes) }

    internal fun List<ImportTaskFile>.toDeviceFiles(): List<DeviceFileSyncManager.DeviceFile> = toDeviceFiles(this)

    /** The check of [identity] is over once its completion is published; [onCompleted] gets the files. */
    internal suspend fun publishCatalogCompletion(identity: DeviceCatalogCheckIdentity, onCompleted: suspend () -> Unit) {
        if (fileSyncManager.catalogCheckIdentity.value == identity) fileSyncManager.updateCatalogCheckIdentity(null)
        onCompleted()
    }

    /** The import engines by device type; a HeraClip batch runs in the foreground sync service. */
    internal val importEngines: DeviceFileImportEngineRegistry by lazy {
        DeviceFileImportEngineRegistry(listOf(HeraClipImportEngine({
            requestForegroundSyncHost({
                androidx.core.content.ContextCompat.startForegroundService(context, android.content.Intent(context, FileSyncService::class.java).setAction(FileSyncService.ACTION_HOST_IMPORT))
                true
            }) { it is IllegalStateException || it is SecurityException }
        }) { runHeraClipImport(it) }, Mr20ImportEngine(RecordingSink(
            importRecordingsDir(context),
            RecordingSinkLedger(this),
            RecordingSinkIdentityGate(this),
        ), mr20ImportTransport, mr20CatalogSource)))
    }

    /** Starts [files] of the active device as a new import task, through its device type's engine. */
    internal suspend fun startFileSync(
        files: List<DeviceFileSyncManager.DeviceFile>,
        origin: SyncStartOrigin,
        onStartResult: (suspend (DeviceImportStartResult) -> Unit)? = null,
    ) {
        val scope = currentAutoImportScope() ?: return
        val identity = ImportTaskIdentity(scope.accountEpoch, scope.deviceType, scope.normalizedMac, java.util.UUID.randomUUID().toString(), 1)
        val taskFiles = files.map {
            ImportTaskFile(it.dir, SyncedDeviceFileStore.recordingId(it.fileName), it.fileName, null, it.duration, it.catalogSizeBytes)
        }
        val started = importTaskRepository.apply(ImportTaskMutation.StartBatch(identity, taskFiles, origin, System.currentTimeMillis()))
        val envelope = importTaskRepository.snapshot()
        val result = if (started is ImportTaskApplyResult.Applied && envelope != null) {
            DeviceImportFacade(importEngines).start(envelope, DeviceFileImportRequest(identity, taskFiles, startOrigin = origin,
                catalogSessionEpoch = mr20CatalogSessionEpoch.takeIf { scope.deviceType == DeviceType.MR20 }))
        } else {
            DeviceImportStartResult.Rejected("import task not started: $started")
        }
        Log.i(TAG, "import start ($origin, ${files.size} files): $result")
        // A batch that did not start holds no channel: its files stay pending, as a blocked start leaves them.
        if (result !is DeviceImportStartResult.Accepted) {
            updateStatusView(FileSyncStatus(DeviceFileSyncManager.FileSyncState.IDLE, files.size, 0, files.size))
        }
        onStartResult?.invoke(result)
    }

    /**
     * The user chose [files] of [pageScope]'s device on its file page: they are started as a manual
     * batch. The result is the batch's start, or a rejection where it did not start.
     */
    internal fun startManualImport(
        pageScope: DeviceImportPresentationScope,
        files: List<DeviceFileSyncManager.DeviceFile>,
    ): Deferred<DeviceImportStartResult> {
        val result = CompletableDeferred<DeviceImportStartResult>()
        scope.launch {
            handleFilesReadyForSync(pageScope, SyncStartOrigin.MANUAL, files) { result.complete(it) }
            result.complete(DeviceImportStartResult.Rejected("manual import not started"))
        }
        return result
    }

    /** Reads the HeraClip's file list and starts the files this phone has not imported yet. */
    internal suspend fun checkHeraClipFiles() {
        val scope = currentAutoImportScope() ?: return
        val listed = fileSyncManager.checkDeviceFiles()
        fileSyncManager.rememberScan(DeviceFileSyncManager.DeviceFileScanCache(scope.normalizedMac, listed, System.currentTimeMillis()))
        val files = SyncedDeviceFileStore.filterUnsynced(scope.normalizedMac, listed)
        Log.i(TAG, "device files not imported yet: ${files.size}")
        handleFilesReadyForSync(scope, SyncStartOrigin.AUTO, files)
    }
    /** A completed task holds its files while home shows its success, then lets them go for the next batch. */
    internal fun releaseAfterSuccessHold(identity: ImportTaskIdentity, landed: ImportTaskApplyResult) {
        if ((landed as? ImportTaskApplyResult.Applied)?.effects?.contains(ImportTaskEffect.ARM_COMPLETION_EXPIRY) != true) return
        scope.launch {
            delay(HomeSyncProjection.SUCCESS_HOLD_MS)
            importTaskRepository.releaseOwner(identity, ImportTaskClearReason.COMPLETED_EXPIRED)
        }
    }


    /**
     * Hands an imported recording to the upload queue: an MR20 one once its ledger row may go to the
     * cloud, a HeraClip one (whose row asks no release) as the ledger wrote it.
     */
    internal fun releaseImportedRecordingToCloud(event: ImportedRecordingEvent, task: ImportTask?) {
        scope.launch {
            try {
                val result = ImportedRecordingCloudReleaseStore(
                    HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                ).release(
                    event.recording.deviceFileKey(),
                    event.identity.deviceType,
                    currentOwnerFingerprint(),
                    AiConsentGate.isAccepted(),
                )
                if (result !is ImportedRecordingCloudReleaseResult.Ready && event.identity.deviceType == DeviceType.MR20) {
                    Log.i(TAG, "cloud release held (${task?.phase}): $result")
                    return@launch
                }
                ImportedRecordingCloudAdmission(context).launch(event.recording)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "cloud release failed: ${e.javaClass.simpleName}")
            }
        }
    }

    fun cleanup() {
        autoFileCheckJob?.cancel()
        autoFileCheckJob = null
        transferManager?.abortTransfer()
        syncJob?.cancel()
        syncJob = null
        activityRef = null
    }

    companion object {
        private const val TAG = "FileSyncCoordinator"

        @Volatile
        private var instance: FileSyncCoordinator? = null

        fun getInstance(context: Context): FileSyncCoordinator =
            instance ?: synchronized(this) {
                instance ?: FileSyncCoordinator(context).also { instance = it }
            }

        fun peekInstance(): FileSyncCoordinator? = instance

        /** Where device recordings are written while they are imported. */
        fun importRecordingsDir(context: Context): File =
            File(context.filesDir, "device_import_recordings")
    }
}
