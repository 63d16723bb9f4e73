/*
 * Logs BLE connection state changes. Only CONNECTED does further work, by launching a delayed
 * refresh of the device file review count.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.box.device.ConnectionState
import kotlinx.coroutines.launch

internal fun HomeFragment.handleConnectionState(state: ConnectionState) {
    when (state) {
        ConnectionState.CONNECTED -> {
            Log.d("HomeFragment", "设备连接成功")
            // 设备连上后，延迟刷新一次设备文件待审核数。
            viewLifecycleOwner.lifecycleScope.launch {
                refreshDeviceFileReviewCountWhenStarted()
            }
        }
        ConnectionState.DISCONNECTED -> Log.d("HomeFragment", "设备连接断开")
        else -> Log.d("HomeFragment", "设备连接状态: $state")
    }
}
