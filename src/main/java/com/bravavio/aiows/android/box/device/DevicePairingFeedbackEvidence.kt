package com.bravavio.aiows.android.box.device

/** Pairing failure kind recorded for one device session. */
data class DevicePairingFeedbackEvidence(
    val session: DeviceSession,
    val kind: DevicePairingFailureKind
)
