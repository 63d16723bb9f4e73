/*
 * Wraps DeviceLastSyncStore.clear, which is called on the store itself with no Context needed.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DeviceLastSyncStore

internal fun clearDeviceLastSync() {
    DeviceLastSyncStore.clear()
}
