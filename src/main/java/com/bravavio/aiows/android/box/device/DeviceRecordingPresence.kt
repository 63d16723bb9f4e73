/*
 * Recording state of the current device as the store resolves it.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceRecordingPresence { OFFLINE, CHECKING, IDLE, RECORDING, PAUSED }
