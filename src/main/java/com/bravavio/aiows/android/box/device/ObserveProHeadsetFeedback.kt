/*
 * Re-renders the pro headset status on each emission of the shared feedback state.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetFeedbackEvents

internal suspend fun DeviceSettingsActivity.observeProHeadsetFeedback() {
    ProHeadsetFeedbackEvents.state
        .collect { renderProHeadsetStatus() }
}
