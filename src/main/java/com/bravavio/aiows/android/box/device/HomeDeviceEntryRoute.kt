/*
 * Picks the Home entry's destination from two inputs through of.
 */
package com.bravavio.aiows.android.box.device

/**
 * Home 顶部蓝牙入口点击后的路由裁决——纯逻辑。
 *
 * - 已绑定 ≥ 1 台，或存在当前设备 → 进入 DeviceSheet；
 * - 否则 → NotPaired。
 */
enum class HomeDeviceEntryRoute {
    DEVICE_SHEET,
    NOT_PAIRED;

    companion object {
        /**
         * Either condition alone is enough: (0, true) and (2, false) both give DEVICE_SHEET, while
         * (0, false) gives NOT_PAIRED.
         */
        fun of(boundCount: Int, hasCurrentDevice: Boolean): HomeDeviceEntryRoute = when {
            boundCount >= 1 -> DEVICE_SHEET
            hasCurrentDevice -> DEVICE_SHEET
            else -> NOT_PAIRED
        }
    }
}
