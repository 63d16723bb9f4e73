/*
 * Selects the binding order; the work policy branches on this value.
 */
package com.bravavio.aiows.android.box.device

/**
 * 设备绑定编排策略。
 */
enum class DeviceBindingStrategy {
    DEVICE_THEN_SERVER,
    SERVER_THEN_DEVICE
}
