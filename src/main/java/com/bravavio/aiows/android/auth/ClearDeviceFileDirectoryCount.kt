/*
 * Wraps DeviceFileDirectoryCountStore.clear, which is called on the type itself and needs no
 * Context.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DeviceFileDirectoryCountStore

internal fun clearDeviceFileDirectoryCount() {
    DeviceFileDirectoryCountStore.clear()
}
