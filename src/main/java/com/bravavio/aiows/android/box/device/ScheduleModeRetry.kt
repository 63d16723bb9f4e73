/*
 * After a delay, reloads the MR20 mode only if the row still shows Unconfirmed.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay

internal suspend fun scheduleModeRetry(
    activity: DeviceSettingsActivity,
    delayMillis: Long
) {
    delay(delayMillis)
    // false keeps this retry's own pending job from counting as Reading.
    if (activity.modeEntryState(false) == Mr20ModeEntryState.Unconfirmed) {
        activity.loadRecordingMode()
    }
}
