/*
 * Pure predicates that return false for any device type other than MR20. For MR20, explaining
 * requires an unfinished import plus a temporary override, and waiting requires an active
 * recording on the matching connected device.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal object BondImportRecordingPolicy {
    /** 仅 MR20、导入未完成且临时自动覆盖时需要向用户解释。 */
    fun shouldExplain(
        deviceType: DeviceType,
        phase: ImportTaskPhase,
        temporaryAutomaticOverride: Boolean = false
    ): Boolean = deviceType == DeviceType.MR20 &&
        phase != ImportTaskPhase.COMPLETED &&
        temporaryAutomaticOverride

    /** MR20 正在录制且已连接设备匹配时需等待录制。 */
    fun shouldWaitForRecording(
        deviceType: DeviceType,
        recording: Boolean,
        connectedDeviceMatches: Boolean
    ): Boolean = deviceType == DeviceType.MR20 && recording && connectedDeviceMatches
}
