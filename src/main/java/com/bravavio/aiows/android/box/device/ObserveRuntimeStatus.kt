/*
 * On each runtime status emission, redraws the identity card and, when firmware information is
 * enabled, the firmware entry.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun DeviceSettingsActivity.observeRuntimeStatus() {
    bleDeviceManager.deviceRuntimeStatus
        .collect {
            renderIdentityCard(DeviceUiProfileRegistry.profileFor(activeDeviceType()))
            if (activeSettingsFeatures().firmwareInformation) renderFirmwareEntry()
            // The files row and recording mode are refreshed only for MR20 devices.
            if (activeDeviceType() == DeviceType.MR20) {
                renderFilesRow(activeDeviceSpace())
                renderRecordingMode()
            }
        }
}
