package com.bravavio.aiows.android.box.device.prodemo

import java.time.Instant

/** Immutable snapshot of one ProDemo window. */
data class ProDemoWindow(
    val id: String,
    val state: String,
    val fileConfirmed: Boolean,
    val sessionId: String?,
    val expiresAt: Instant,
    /** Whether the recording duration is unlimited for this window. */
    val recordingDurationUnlimited: Boolean = false,
)
