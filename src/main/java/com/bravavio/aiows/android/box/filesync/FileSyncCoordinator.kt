package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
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
    internal val deletionCoordinator: DeviceDeletionCoordinator = DeviceDeletionCoordinator(this.context)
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

    private val syncState: StateFlow<DeviceFileSyncManager.FileSyncState> get() = fileSyncManager.syncState

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    @Volatile
    private var recordingInProgress = false

    /** Set when a device recording pre-empted a running transfer; cleared once it is resumed. */
    @Volatile
    private var pausedByRecording = false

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
    }

    fun onAppBackground() {
        foreground = false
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

    fun hasCardRecordingPause(): Boolean = pausedByRecording

    /**
     * A device recording takes the channel from a transfer. True when a transfer was running and
     * is now marked as paused by the recording.
     */
    fun noteDeviceRecordingPreemption(): Boolean {
        if (!isFileSyncInProgress()) return false
        pausedByRecording = true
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

    /** Runs one sync job at a time; a running job keeps the channel busy. */
    internal fun launchSync(block: suspend CoroutineScope.() -> Unit): Job? {
        if (syncJob?.isActive == true) return null
        return scope.launch(block = block).also {
            syncJob = it
            fileSyncManager.trackSyncWorker(it)
        }
    }

    /** The number of device files still waiting to be reviewed, from the last verified count. */
    fun countDeviceFilesForReview(deviceMac: String? = null): Int =
        DeviceFileReviewCountCache.read(deviceMac)?.count ?: 0

    fun cleanup() {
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
    }
}
