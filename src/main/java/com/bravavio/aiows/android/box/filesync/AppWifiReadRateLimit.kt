package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.wifi.WifiReadRateLimit

// 按非平板设备的配置生成当前应用的 Wi-Fi 读取限速
internal fun currentAppWifiReadRateLimit(): WifiReadRateLimit =
    WifiReadRateLimit(WifiReadRateLimit.configuredBytesPerSecond(debugBuild = false, 0))
