/*
 * Decides when a sync batch ends whether to show the offline completion notice; a WiFi batch first
 * waits up to 15000 ms for the API network to return.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.common.network.NetworkManager

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 批次结束时的离线提醒：
 * WiFi 批次先等待最多 15000ms 让 API 网络恢复；恢复或当前 API 网络可用时不显示提醒。
 */
internal suspend fun FileSyncCoordinator.scheduleOfflineCompletionNotice(wifiBoostRequested: Boolean) {
    if (wifiBoostRequested) {
        Log.d("FileSyncCoordinator", "WiFi 批次完成，等待 API 网络恢复，最多 15000ms")
        // withTimeoutOrNull returns null on timeout, so a non-null result means the flow emitted
        // true in time.
        val recovered = withTimeoutOrNull(15000L) {
            NetworkManager.getInstance(context).apiNetworkAvailable.first { it }
        }
        if (recovered != null) {
            Log.d("FileSyncCoordinator", "WiFi 批次完成后 API 网络已恢复，不显示离线提醒")
            return
        }
    }
    if (NetworkManager.isApiNetworkAvailable(context)) {
        Log.d("FileSyncCoordinator", "批次完成时 API 网络可用，不显示离线提醒")
        return
    }
    showOfflineCompletionNotice()
}
