/*
 * Collects API network availability. On each change it recovers pending phone cards when the
 * network is back, then refreshes messages if the view still exists.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.common.network.NetworkManager

private suspend fun HomeFragment.observeApiNetworkForCardStatus() {
    val applicationContext = requireContext().applicationContext
    val networkManager = NetworkManager.getInstance(applicationContext)
    var lastEmittedValue: Boolean? = null
    networkManager.apiNetworkAvailable.collect { isAvailable ->
        if (lastEmittedValue == isAvailable) return@collect
        lastEmittedValue = isAvailable
        Log.d("HomeFragment", "API 网络可用性变化 → 重绘待上传卡: available=$isAvailable")

        if (isAvailable) {
            // 网络恢复：补救待上传的卡
            recoverPendingPhoneCards()
        }

        // 视图已销毁或 Fragment 未附加时跳过刷新
        if (view == null || !isAdded) return@collect
        safelyRefreshMessages { }
    }
}
