package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.StatFs
import android.util.Log
import com.ralsanix.ai.box.sdk.file.FileSyncManager
import com.ralsanix.ai.box.sdk.repository.RecorderRepository
import com.ralsanix.ai.box.sdk.wifi.SocketFileTransfer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone side of the HeraClip file channel: the sync state the screens follow, the device's
 * storage space, the USB file-read switch, and the Wi-Fi queries sent over the control link.
 * Commands reach the device through [commands], which the coordinator sets once the control
 * link is up.
 */
class DeviceFileSyncManager private constructor(context: Context) {
    val context: Context = context.applicationContext

    /** The device's directories and files, read over the BLE link of the device manager. */
    internal val deviceFileCatalog = DeviceFileCatalog(this.context) {
        com.bravavio.aiows.android.box.device.BleDeviceManager.peekInstance()?.bleClient
    }

    enum class FileSyncState {
        IDLE,
        CHECKING_FILES,
        FILES_FOUND,
        CONNECTING_WIFI,
        WIFI_CONNECTED,
        SYNCING,
        COMPLETED,
        ERROR,
    }

    /** How one device file check ended, for the discovery retry loop. */
    enum class FileCheckAttemptResult {
        COMPLETED,
        TERMINAL,
        RETRYABLE_INCOMPLETE,
        RETRYABLE_BUSY,
    }

    interface DeviceFileDeleteListener {
        fun onProgress(current: Int, total: Int, fileName: String)
        fun onComplete(report: DeviceFileDeleteReport)
        fun onError(message: String)
    }

    interface SyncListener {
        fun onWifiInfoReceived(ssid: String, password: String)
        fun onWifiVersionReceived(version: String) {}
    }

    /**
     * One recording on the device: directory, wire file name, duration in seconds, the phone path
     * of its copy (empty until imported) and the size the catalog reported.
     */
    data class DeviceFile(
        val dir: String,
        val fileName: String,
        val duration: Int,
        val fullPath: String = "",
        val catalogSizeBytes: Long? = null,
    )

    data class DeviceSpace(val freeMb: Int, val totalMb: Int)

    /** The last complete scan of the device's directories, reused while it is fresh. */
    data class DeviceFileScanCache(
        val mac: String?,
        val files: List<DeviceFile>,
        val scannedAtMs: Long,
    )

    private val _catalogCheckIdentity = MutableStateFlow<DeviceCatalogCheckIdentity?>(null)

    val catalogCheckIdentity: StateFlow<DeviceCatalogCheckIdentity?> = _catalogCheckIdentity.asStateFlow()

    internal fun updateCatalogCheckIdentity(identity: DeviceCatalogCheckIdentity?) {
        _catalogCheckIdentity.value = identity
    }

    private val _syncState = MutableStateFlow(FileSyncState.IDLE)
    val syncState: StateFlow<FileSyncState> = _syncState.asStateFlow()


    internal val fileListMutex = Mutex()

    @Volatile
    var isFileTransferChannelBusy: Boolean = false
        internal set

    @Volatile
    private var wifiBoostActive = false

    @Volatile
    private var deviceSpace: DeviceSpace? = null

    @Volatile
    private var usbFileReadPending = false

    @Volatile
    private var scanCache: DeviceFileScanCache? = null

    @Volatile
    private var preemptedBatch: DeviceFileScanCache? = null

    @Volatile
    private var syncWorker: Job? = null

    @Volatile
    private var cancellation: Job? = null

    /** The device commands this manager sends; the SDK's RecorderRepository answers them. */
    interface ControlCommands {
        fun querySpace()
        fun wifiVersion()
        fun wifiState(onWritten: (() -> Unit)? = null): Boolean
        fun setUsbFileRead(enabled: Boolean)
    }

    /** Set by the coordinator once the control link is up; null while no device is linked. */
    @Volatile
    internal var commands: ControlCommands? = null

    @Volatile
    internal var syncListener: SyncListener? = null

    /** Prepares the recorder's hotspot for a batch worth reading over Wi-Fi (APP&WIFIO, APP&WIFI, APP&WIFIS). */
    internal val wifiNegotiator = DeviceWifiNegotiator(
        recorderRepositoryProvider = ::recorder,
        syncListenerProvider = { syncListener },
        hotspotBoundProvider = { hotspotBound },
        transferCommandSender = { _, admitted, send -> admitted() && run { send(); true } },
    )

    private fun recorder(): RecorderRepository? =
        com.bravavio.aiows.android.box.device.BleDeviceManager.peekInstance()?.bleClient?.let(::RecorderRepository)

    /** Only the current hotspot generation may consume hotspot callbacks. */
    @Volatile
    private var hotspotGeneration = 0L

    internal fun updateSyncState(state: FileSyncState) {
        _syncState.value = state
    }

    internal fun setWifiBoostActive(active: Boolean) {
        wifiBoostActive = active
    }

    fun isWifiBoostSyncActive(): Boolean = wifiBoostActive

    @Volatile
    private var hotspotBound = false

    /** The Wi-Fi boost as feedback diagnostics report it. */
    data class WifiBoostSnapshot(
        val wifiBoostRequested: Boolean,
        val actualWifiMode: Boolean,
        val lastWifiState: String?,
        val hotspotBound: Boolean,
        val socketConnected: Boolean,
        val networkGeneration: Long,
    )

    fun wifiBoostSnapshot(): WifiBoostSnapshot {
        val wifi = _syncState.value == FileSyncState.WIFI_CONNECTED
        return WifiBoostSnapshot(wifiBoostActive, wifi, null, hotspotBound, wifi, hotspotGeneration)
    }

    fun onHotspotStateChanged(generation: Long, available: Boolean, validated: Boolean) {
        if (generation < hotspotGeneration) return
        hotspotGeneration = generation
        hotspotBound = available
        Log.d(TAG, "hotspot generation=$generation available=$available validated=$validated")
        if (!available && _syncState.value == FileSyncState.WIFI_CONNECTED) {
            _syncState.value = FileSyncState.CONNECTING_WIFI
        }
    }

    private fun send(what: String, command: (ControlCommands) -> Boolean): Boolean {
        val target = commands ?: run {
            Log.w(TAG, "control link not ready, dropped $what")
            return false
        }
        return command(target)
    }

    fun queryWifiVersion(): Boolean = send("wifi version") { it.wifiVersion(); true }

    /** Queries the device's Wi-Fi state while [admitted] still holds. */
    fun queryWifiState(reason: String, admitted: () -> Boolean = { true }): Boolean {
        if (!admitted()) {
            Log.d(TAG, "wifi state query skipped ($reason)")
            return false
        }
        return send("wifi state") { it.wifiState() }
    }

    fun queryDeviceSpace(): Boolean = send("space") { it.querySpace(); true }

    fun lastDeviceSpace(): DeviceSpace? = deviceSpace

    internal fun onDeviceSpace(space: DeviceSpace) {
        deviceSpace = space
    }

    /** Free space of the phone's recording storage, in MB. */
    fun currentRecordingFreeSpaceMb(): Long {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        return StatFs(dir.path).availableBytes / (1024L * 1024L)
    }

    /** USB file access is offered only while a device is linked and no transfer holds the channel. */
    fun usbFileAccessAvailable(): Boolean = commands != null && !isFileTransferChannelBusy

    fun isDeviceStorageControlBusy(): Boolean =
        isFileTransferChannelBusy || usbFileReadPending ||
            _syncState.value == FileSyncState.SYNCING || _syncState.value == FileSyncState.CHECKING_FILES

    fun setUsbFileReadEnabled(enabled: Boolean): Boolean {
        if (isFileTransferChannelBusy) return false
        val sent = send("usb file read") { it.setUsbFileRead(enabled); true }
        usbFileReadPending = sent && enabled
        return sent
    }

    internal fun onUsbFileReadState(enabled: Boolean) {
        usbFileReadPending = false
        Log.d(TAG, "usb file read enabled=$enabled")
    }

    /** File management reads the device only while no transfer holds the file channel. */
    internal fun ensureDeviceFileManageAllowed() {
        check(!isFileTransferChannelBusy) { "file transfer channel busy" }
    }

    /** The address of the linked device, null while none is connected. */
    internal fun currentDeviceFileManageMac(): String? =
        com.bravavio.aiows.android.box.device.BleDeviceManager.peekInstance()?.takeIf { it.isConnected }?.pairedDeviceAddress

    /** A file management read of [mac] counts as a running file check. */
    internal fun enterDeviceFileManageRead(mac: String?) {
        Log.d(TAG, "device file manage read mac=$mac")
        _syncState.value = FileSyncState.CHECKING_FILES
    }

    /** Ends the file check started for [reason]; the state returns to idle. */
    internal fun finishFileCheck(reason: String) {
        if (_syncState.value == FileSyncState.CHECKING_FILES) _syncState.value = FileSyncState.IDLE
        Log.d(TAG, "file check finished: $reason")
    }

    fun invalidateDeviceFileScanCache(reason: String) {
        Log.d(TAG, "scan cache cleared: $reason")
        scanCache = null
    }

    internal fun rememberScan(cache: DeviceFileScanCache) {
        scanCache = cache
    }

    internal fun cachedScan(): DeviceFileScanCache? = scanCache

    /** A batch that a recording start pre-empted, handed back once for the next check. */
    internal fun rememberPreemptedBatch(batch: DeviceFileScanCache?) {
        preemptedBatch = batch
    }

    fun consumePreemptedBatch(): DeviceFileScanCache? = preemptedBatch.also { preemptedBatch = null }

    /** Runs [block] only while the card hotspot permit is current. */
    fun <T> withCardHotspotPermit(permit: () -> Boolean, block: () -> T): T? = if (permit()) block() else null

    internal fun trackSyncWorker(job: Job?) {
        syncWorker = job
    }

    internal fun trackCancellation(job: Job?) {
        cancellation = job
    }

    /** Waits up to [timeoutMs] until a running cancellation has settled. */
    suspend fun awaitCancellationSettled(timeoutMs: Long): Boolean {
        val job = cancellation ?: return true
        return withTimeoutOrNull(timeoutMs) { job.join(); true } ?: false
    }

    /** Waits up to [timeoutMs] until the sync worker has stopped. */
    suspend fun awaitSyncWorkerStopped(timeoutMs: Long): Boolean {
        val job = syncWorker ?: return true
        return withTimeoutOrNull(timeoutMs) { awaitSyncWorkerStopped(job) } ?: false
    }

    /** Where the BLE data path writes a device file before the recording sink takes it. */
    val syncOutputDir: File get() = File(context.cacheDir, "device_file_sync").apply { mkdirs() }

    /** Reads the linked device's directories and files over BLE, as one file check. */
    suspend fun checkDeviceFiles(): List<DeviceFile> {
        enterDeviceFileManageRead(currentDeviceFileManageMac())
        try {
            return deviceFileCatalog.getDeviceFileList()
        } finally {
            finishFileCheck("device files listed")
        }
    }

    /**
     * Imports [files] of the import task [identity] one after another over the BLE data path: each
     * is requested from the device, received into [syncOutputDir], committed by the recording sink
     * to the ledger and released to the cloud. False when no link carries files or a sync runs.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun startFileSync(
        files: List<DeviceFile>,
        identity: ImportTaskIdentity,
        admission: DeviceImportStartAdmission?,
        manualSelectionId: String? = null,
        manualSelectionManifest: (() -> List<ImportTaskFile>?)? = null,
        pendingManualAdmission: (() -> Boolean)? = null,
    ): Boolean {
        val coordinator = FileSyncCoordinator.getInstance(context)
        val transfer = coordinator.transferManager ?: return false
        val repository = coordinator.importTaskRepository
        val sink = RecordingSink(
            FileSyncCoordinator.importRecordingsDir(context),
            RecordingSinkLedger(coordinator),
            RecordingSinkIdentityGate(coordinator),
        )
        return coordinator.launchSync {
            var preparations = 0
            var wifi: SocketFileTransfer? = null
            for ((index, file) in files.withIndex()) {
                val key = SyncedDeviceFileStore.buildKey(identity.deviceMac, file.dir, file.fileName)
                coordinator.updateStatusView(FileSyncStatus(FileSyncState.SYNCING, files.size, index, files.size, file.fileName))
                val importing = (repository.apply(ImportTaskMutation.MarkFileImporting(identity, key, System.currentTimeMillis())) as? ImportTaskApplyResult.Applied)?.task
                // The rest of the batch is worth a hotspot: it is prepared once, and the remaining files are read over Wi-Fi.
                if (wifi == null && preparations < WifiBoostUpgradeGate.MAX_HOTSPOT_PREPARATIONS_PER_BATCH &&
                    importing != null && WifiBoostUpgradeGate.otherFileMayOpenHotspot(importing)
                ) {
                    preparations++
                    wifi = openWifiChannel(identity, this)
                }
                val end = CompletableDeferred<File?>()
                val chunks = java.util.concurrent.atomic.AtomicLong()
                wifi?.let { end.complete(receiveOverWifi(it, file)) }
                transfer.setListener(object : FileSyncManager.Listener {
                    override fun onSyncProgress(progress: Int, total: Int) { chunks.incrementAndGet() }
                    override fun onSyncComplete(file: File) { end.complete(file) }
                    override fun onSyncError(error: String) { end.complete(null) }
                    override fun onSyncStatus(status: String) = Unit
                    override fun onChannelSwitched(channel: FileSyncManager.TransferChannel) = Unit
                })
                if (wifi == null) transfer.startFileSync(file.dir, file.fileName, syncOutputDir)
                // A file is waited for while its data keeps coming: a long recording over BLE takes more than one timeout.
                var seen = -1L
                while (!end.isCompleted && seen != chunks.get()) { seen = chunks.get(); withTimeoutOrNull(FILE_TIMEOUT_MS) { end.await() } }
                val received = if (end.isCompleted) end.await() else null
                transfer.setListener(null)
                val bytes = received?.readBytes()
                received?.delete()
                val session = bytes?.let { sink.begin(RecordingSinkRequest(identity, file.dir, file.fileName, SyncedDeviceFileStore.recordingId(file.fileName), null, file.duration)) }
                val result = if (session != null && session.append(bytes)) session.commit(bytes.size.toLong()) else null
                if (result is RecordingCommitResult.Success) {
                    // Registered as pulled, so the next check of the device's list (after a recording stops) leaves it out.
                    SyncedDeviceFileStore.markSyncedIfNew(identity.deviceMac, file)
                    val task = (repository.apply(ImportTaskMutation.MarkFileDone(identity, key, result.event.recording.localPath, System.currentTimeMillis())) as? ImportTaskApplyResult.Applied)?.task
                    coordinator.releaseImportedRecordingToCloud(result.event, task)
                } else {
                    Log.w(TAG, "file ${index + 1}/${files.size} not imported: $result")
                    repository.apply(ImportTaskMutation.MarkFileFailed(identity, key, System.currentTimeMillis()))
                }
            }
            if (wifi != null) recorder()?.wifiOff()
            coordinator.updateStatusView(FileSyncStatus(FileSyncState.COMPLETED, files.size, files.size, files.size))
        }?.apply {
            // Once the batch has freed the channel, its task lands where the batch-finish rule puts it.
            invokeOnCompletion { failure ->
                // A batch cancelled (paused) while reading over the hotspot turns it off as a finished batch does,
                // so the recorder sends the next attempt's files over BLE again until a hotspot is prepared anew.
                if (failure != null && wifiBoostActive) recorder()?.wifiOff()
                setWifiBoostActive(false)
                if (failure == null) coordinator.scope.launch {
                    repository.snapshot()?.task?.let { task ->
                        coordinator.releaseAfterSuccessHold(identity, repository.apply(ImportTaskMutation.Transition(identity, ImportTaskOrchestratorRules.landingAfterBatchFinish(task), System.currentTimeMillis())))
                    }
                }
            }
        } != null
    }

    /**
     * Prepares the recorder's hotspot for [identity]'s batch and switches its uploads to Wi-Fi once
     * the phone has joined; null where the hotspot does not come up, and the batch stays on BLE.
     */
    private suspend fun openWifiChannel(identity: ImportTaskIdentity, scope: CoroutineScope): SocketFileTransfer? {
        val bleAvailable = { com.bravavio.aiows.android.box.device.BleDeviceManager.peekInstance()?.isControlLinkReady() == true }
        // Reset also when the batch is cancelled (paused) meanwhile: else the next attempt finds the preparation still owned.
        val outcome = try { wifiNegotiator.beginBatchPreparation(identity, scope, { true }, bleAvailable).await() } finally { wifiNegotiator.resetBatchPreparation() }
        Log.i(TAG, "hotspot preparation: $outcome")
        if (outcome != DeviceWifiNegotiator.WifiReadyOutcome.READY) return null
        recorder()?.switchToWifiTransfer() ?: return null
        setWifiBoostActive(true)
        return SocketFileTransfer()
    }

    /**
     * Reads [file] over the hotspot into [syncOutputDir]. The recorder sends a file only from its
     * start, so a read the hotspot drops is asked for again from the start, once.
     */
    private suspend fun receiveOverWifi(socket: SocketFileTransfer, file: DeviceFile): File? {
        val target = File(syncOutputDir, file.fileName)
        repeat(WIFI_FILE_ATTEMPTS) { attempt ->
            recorder()?.requestFile(file.dir, file.fileName) ?: return null
            val state = if (socket.startTransfer(target.path, file.catalogSizeBytes ?: 0L).isSuccess) {
                withTimeoutOrNull(FILE_TIMEOUT_MS) {
                    socket.transferState.first { it == SocketFileTransfer.TransferState.COMPLETED || it == SocketFileTransfer.TransferState.ERROR }
                }
            } else null
            val whole = state == SocketFileTransfer.TransferState.COMPLETED && socket.awaitCompletedFileWriter()
            socket.stopTransferAll()
            if (whole) return target
            Log.w(TAG, "wifi read ${attempt + 1}/$WIFI_FILE_ATTEMPTS of a file ended $state")
        }
        target.delete()
        return null
    }

    companion object {
        private const val TAG = "DeviceFileSyncManager"
        private const val FILE_TIMEOUT_MS = 60_000L
        private const val WIFI_FILE_ATTEMPTS = 2

        @Volatile
        private var instance: DeviceFileSyncManager? = null

        fun getInstance(context: Context): DeviceFileSyncManager =
            instance ?: synchronized(this) {
                instance ?: DeviceFileSyncManager(context).also { instance = it }
            }

        fun peekInstance(): DeviceFileSyncManager? = instance
    }
}
