/*
 * Immutable screen state for a device demo, bundling the device snapshot, busy and refresh flags,
 * status message, log lines, mode choice and the last operation's error details.
 */
package com.bravavio.aiows.android.box.device.prodemo

/**
 * Defaults give the starting state: no snapshot, idle, ARCHIVE mode, empty logs, no error, and a
 * message about waiting to read the device status.
 */
data class ProDemoUiState(
    val snapshot: ProDemoSnapshot? = null,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val retryableStatusFailure: Boolean = false,
    val stopConfirmed: Boolean = false,
    val message: String = "等待读取设备状态",
    val logs: List<String> = emptyList(),
    val mayBeCapturing: Boolean = false,
    val selectedMode: ProExperienceMode = ProExperienceMode.ARCHIVE,
    val lastStartWasLive: Boolean = false,
    val operationError: String? = null,
    val operationDiagnostic: String? = null
)
