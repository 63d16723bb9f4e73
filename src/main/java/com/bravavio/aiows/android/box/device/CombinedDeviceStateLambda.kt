/*
 * Watches five BLE manager flows and, on any change, re-evaluates the firmware page: it drops
 * candidates for other sources, re-renders and starts a check when one is due. The combined value
 * is ignored; state is read fresh from the activity.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.yield

private class CombinedDeviceStateLambda(
    private val activity: FirmwareUpgradeActivity,
) {
    suspend operator fun invoke() {
        combine(
            activity.bleDeviceManager.connectionState,
            activity.bleDeviceManager.currentDevice,
            activity.bleDeviceManager.activeDeviceRef,
            activity.bleDeviceManager.boundDevicesState,
            activity.bleDeviceManager.deviceRuntimeStatus,
        ) { _, _, _, _, _ ->
            // 只作为事件触发器；页面状态在收集时重新读取。
        }.collect {
            // Lets other pending work run before the activity state is read.
            yield()
            if (activity.otaActive || activity.hasTerminalResult || activity.isFinishing || activity.isDestroyed) return@collect
            // 丢弃不属于当前 source 的候选。
            activity.candidates.entries.removeAll { it.value.source != activity.currentSource() }
            activity.renderVersions()
            // Checks again if none has finished while connected, or if the last one was for
            // another source.
            if ((!activity.checkedWhileConnected || activity.checkedSource != activity.currentSource()) && activity.autoCheckAllowed()) activity.checkFirmware()
        }
    }
}
