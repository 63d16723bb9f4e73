/*
 * Enumerates the sync states shown on a device file row.
 */
package com.bravavio.aiows.android.box.device

/** 文件同步状态 */
internal enum class DeviceFileSyncState {
    EMPTY,
    IMPORTED,
    PENDING,
    SKIPPED,
    PROCESSING,
    UPLOADED,
    FAILED
}
