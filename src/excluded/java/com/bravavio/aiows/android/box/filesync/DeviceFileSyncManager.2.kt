package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.StatFs
import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

// The rest of DeviceFileSyncManager that waits on classes of other parts (db, device, network, auth) not yet in the build; move each member into DeviceFileSyncManager once its types compile.
class DeviceFileSyncManager private constructor(context: Context) {
    private val _catalogCheckIdentity = MutableStateFlow<DeviceCatalogCheckIdentity?>(null)

    val catalogCheckIdentity: StateFlow<DeviceCatalogCheckIdentity?> = _catalogCheckIdentity.asStateFlow()

    internal fun updateCatalogCheckIdentity(identity: DeviceCatalogCheckIdentity?) {
        _catalogCheckIdentity.value = identity
    }
}
