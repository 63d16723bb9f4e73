package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.DeviceFileCatalogSnapshotStore

/** 清理设备文件目录快照 */
internal suspend fun clearDeviceFileCatalogSnapshots(appContext: Context) {
    // 账户切换时删除全部设备文件目录快照。
    DeviceFileCatalogSnapshotStore.clearAll(appContext)
}
