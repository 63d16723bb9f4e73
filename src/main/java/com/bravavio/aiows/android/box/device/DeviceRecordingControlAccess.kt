/*
 * Which recording controls are allowed: remote start/stop and pause/resume.
 */
package com.bravavio.aiows.android.box.device

data class DeviceRecordingControlAccess(
    val remoteStartStop: Boolean,
    val pauseResume: Boolean,
)
