/*
 * Shows an ERROR sync status whose message is the localized unknown Wi-Fi boost failure string.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R

internal fun showWifiConnectionFailed(coordinator: FileSyncCoordinator) {
    coordinator.updateStatusView(
        FileSyncStatus(
            state = DeviceFileSyncManager.FileSyncState.ERROR,
            errorMessage = coordinator.context.getString(R.string.wifi_boost_fail_unknown),
        ),
    )
}
