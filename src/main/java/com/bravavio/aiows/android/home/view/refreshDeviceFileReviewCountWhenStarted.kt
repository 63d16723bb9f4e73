/*
 * Waits 600 ms, then refreshes the device file review count only if the view lifecycle is still at
 * least STARTED.
 */
package com.bravavio.aiows.android.home.view

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

internal suspend fun HomeFragment.refreshDeviceFileReviewCountWhenStarted() {
    // 连接后稍等片刻再刷新
    delay(600)

    // 延迟等待后如果页面已不在前台，不再刷新设备文件待审核数。
    if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        refreshDeviceFileReviewCount()
    }
}
