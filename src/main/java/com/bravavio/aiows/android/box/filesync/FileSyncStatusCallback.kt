package com.bravavio.aiows.android.box.filesync

/**
 * 文件同步状态回调接口
 */
interface FileSyncStatusCallback {
    /**
     * 文件同步状态更新
     */
    fun onFileSyncStatusUpdate(status: FileSyncStatus)

    /**
     * 收到WiFi信息
     */
    fun onWifiInfoReceived(ssid: String, password: String)

    /**
     * 收到WiFi版本信息
     */
    fun onWifiVersionReceived(version: String)

    /**
     * 设备文件复核状态发生变化。
     */
    fun onDeviceFileReviewChanged() {}
}
