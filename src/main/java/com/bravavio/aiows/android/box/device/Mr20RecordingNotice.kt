/*
 * Pairs a recording issue with its device session under a UUID.
 */
package com.bravavio.aiows.android.box.device

import java.util.UUID

data class Mr20RecordingNotice(
    val id: UUID,
    val session: DeviceSession,
    val issue: Mr20RecordingIssue,
)
