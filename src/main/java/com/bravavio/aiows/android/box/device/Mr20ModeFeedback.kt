/*
 * Pairs a device session with the MR20 recording mode reported for it.
 */
package com.bravavio.aiows.android.box.device

internal data class Mr20ModeFeedback(
    val session: DeviceSession,
    val mode: Mr20DeviceRecordingMode,
)
