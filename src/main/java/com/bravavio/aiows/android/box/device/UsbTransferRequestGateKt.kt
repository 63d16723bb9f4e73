@file:JvmName("UsbTransferRequestGateKt")

package com.bravavio.aiows.android.box.device

internal fun acceptsUsbReminderResponse(
    expected: DeviceSession?,
    response: DeviceSession?,
    current: DeviceSession?
): Boolean = expected == response && (expected == null || expected == current)
