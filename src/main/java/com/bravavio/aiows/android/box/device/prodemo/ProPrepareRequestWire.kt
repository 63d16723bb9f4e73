/*
 * Decodes a prepare-request JSON object into a resolution, throwing on data that contradicts
 * itself.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

object ProPrepareRequestWire {
    fun decode(
        data: JsonObject,
        deviceId: Int,
        mode: String,
    ): ProPrepareRequestResolution {
        val resolved = ProGuestShareWire.boolean(data, "resolved")
        // A missing "meeting" field throws, while an explicit JSON null is accepted.
        val meetingElement = data.get("meeting")
            ?: throw IllegalArgumentException("Required value was null.")
        if (!resolved) {
            // An unresolved request must carry a null meeting, otherwise IllegalStateException is
            // thrown.
            check(meetingElement.isJsonNull)
            return ProPrepareRequestResolution(false, null)
        }
        if (meetingElement.isJsonNull) {
            return ProPrepareRequestResolution(true, null)
        }
        check(meetingElement.isJsonObject)
        val meeting = ProMeetingWire.decode(meetingElement.asJsonObject, deviceId)
        // A meeting whose upload mode differs from the expected mode is rejected.
        check(meeting.uploadMode == mode)
        return ProPrepareRequestResolution(true, meeting)
    }
}
