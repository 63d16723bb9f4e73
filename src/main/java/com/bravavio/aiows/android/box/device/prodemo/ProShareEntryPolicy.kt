/*
 * Legacy share entry applies only with no meeting, no guest-share capability (null counts as none)
 * and no preparation block.
 */
package com.bravavio.aiows.android.box.device.prodemo

object ProShareEntryPolicy {
    internal fun legacyBeforeRecording(state: ProMeetingState): Boolean =
        state.meeting == null &&
            state.capabilities?.guestShares != true &&
            !state.preparationShareBlocked
}
