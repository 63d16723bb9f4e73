/*
 * Accepts a reminder response only from the reminder's session, which must also be current unless
 * both are null.
 */
@file:JvmName("UsbTransferRequestGateKt")

package com.bravavio.aiows.android.box.device

internal fun acceptsUsbReminderResponse(
    reminderSession: DeviceSession?,
    responseSession: DeviceSession?,
    currentSession: DeviceSession?
): Boolean = reminderSession == responseSession && (reminderSession == null || reminderSession == currentSession)
