/*
 * Immutable snapshot of a guest share: meeting id, capabilities, grant, busy and failed flags.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProGuestShareState(
    val meetingId: String? = null,
    val capabilities: ProMeetingCapabilities? = null,
    val grant: ProGuestShare? = null,
    val busy: Boolean = false,
    val failed: Boolean = false,
)
