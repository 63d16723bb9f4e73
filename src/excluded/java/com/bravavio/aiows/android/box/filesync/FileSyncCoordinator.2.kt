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

// The rest of FileSyncCoordinator that waits on classes of other parts (db, device, network, auth) not yet in the build; move each member into FileSyncCoordinator once its types compile.
class FileSyncCoordinator private constructor(context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var fileSyncStatusCallback: FileSyncStatusCallback? = null

    private val _syncStatus = MutableStateFlow(FileSyncStatus(DeviceFileSyncManager.FileSyncState.IDLE))

    val syncStatus: StateFlow<FileSyncStatus> = _syncStatus.asStateFlow()

    /** Publishes a sync status to the flow, the manager's state and the screen callback. */
    fun updateStatusView(status: FileSyncStatus) {
        _syncStatus.value = status
        fileSyncManager.updateSyncState(status.state)
        val callback = fileSyncStatusCallback ?: return
        mainHandler.post { callback.onFileSyncStatusUpdate(status) }
    }
}
