/*
 * Distinguishes the two firmware components: MCU and WIFI.
 */
package com.bravavio.aiows.android.box.device

internal enum class DeviceFirmwareComponent {
    MCU,
    WIFI
}
