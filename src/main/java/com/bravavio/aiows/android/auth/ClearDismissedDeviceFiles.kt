/*
 * Wraps DismissedDeviceFileStore.clear, a call with no arguments on the store itself.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DismissedDeviceFileStore

internal fun clearDismissedDeviceFiles() {
    DismissedDeviceFileStore.clear()
}
