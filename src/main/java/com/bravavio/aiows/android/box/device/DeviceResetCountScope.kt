package com.bravavio.aiows.android.box.device

/** A device session together with the file revision it is scoped to. */
data class DeviceResetCountScope(
    val session: DeviceSession,
    val fileRevision: Long,
)
