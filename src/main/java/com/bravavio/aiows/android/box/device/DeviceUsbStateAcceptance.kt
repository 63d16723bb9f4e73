/*
 * Pairs a DeviceRuntimeStatus with a confirmsSet flag; equality compares both.
 */
package com.bravavio.aiows.android.box.device

internal data class DeviceUsbStateAcceptance(
    val status: DeviceRuntimeStatus,
    val confirmsSet: Boolean,
)
