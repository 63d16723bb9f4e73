/*
 * Pairs a reported recording mode with the session it was read from.
 */
package com.bravavio.aiows.android.box.device

data class CardRecordingModeReading(val session: DeviceSession, val mode: CardDeviceRecordingMode)
