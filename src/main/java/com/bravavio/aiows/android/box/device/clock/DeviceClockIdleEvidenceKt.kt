/*
 * Allows a clock status query only when no OTA, file channel, stop-recording check, key
 * verification or binding is busy.
 */
@file:JvmName("DeviceClockIdleEvidenceKt")

package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.box.device.BackgroundConnectionPolicy

fun canQueryClockStatus(busy: BackgroundConnectionPolicy.BusySnapshot): Boolean = !busy.otaInProgress &&
    !busy.fileChannelBusy &&
    !busy.stopRecordingCheckPending &&
    !busy.keyVerifying &&
    !busy.bindingInFlight
