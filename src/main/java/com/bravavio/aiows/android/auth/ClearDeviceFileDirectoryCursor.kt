/*
 * Wraps DeviceFileDirectoryCursorStore.clear, which is called on the store itself without any
 * Context.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DeviceFileDirectoryCursorStore

internal fun clearDeviceFileDirectoryCursor() {
    DeviceFileDirectoryCursorStore.clear()
}
