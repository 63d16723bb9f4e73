/*
 * Wraps SyncedDeviceFileStore.clear, which is called on the store itself with no arguments.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore

internal fun clearSyncedDeviceFiles() {
    SyncedDeviceFileStore.clear()
}
