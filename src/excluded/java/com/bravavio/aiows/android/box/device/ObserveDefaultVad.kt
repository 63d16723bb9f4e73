/*
 * Re-renders the recording mode each time the default VAD value changes.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceSettingsActivity.observeDefaultVad() {
    bleDeviceManager.defaultVadChanges
        .collect { renderRecordingMode() }
}
