/*
 * Pairs a firmware version string with the device session it was read from.
 */
package com.bravavio.aiows.android.box.device

data class CardModeFirmwareReading(val session: DeviceSession, val version: String)
