/*
 * Holds the settings entries one device may offer; the activity uses allows() to gate each action
 * and the two derived flags to show or hide its feature and danger cards.
 */
package com.bravavio.aiows.android.box.device

data class DeviceSettingsFeatures(
    val fileManagement: Boolean,
    val cellularUpload: Boolean,
    val recordingRetention: Boolean,
    val firmwareUpdate: Boolean,
    val firmwareInformation: Boolean,
    val usbFileAccess: Boolean,
    val deviceGuide: Boolean,
    val destructiveReset: Boolean,
    val normalUnbind: Boolean,
    val accountRemoval: Boolean,
) {
    /**
     * accountRemoval is left out, so it alone never shows the feature card.
     */
    val hasFeatureEntries: Boolean
        get() = fileManagement || cellularUpload || recordingRetention || firmwareUpdate ||
            firmwareInformation || usbFileAccess || deviceGuide

    /**
     * Only reset or unbind shows the danger card; account removal alone does not.
     */
    val hasDangerEntries: Boolean
        get() = destructiveReset || normalUnbind

    /**
     * Exhaustive, so a new action needs its own flag here.
     */
    fun allows(action: DeviceSettingsAction): Boolean = when (action) {
        DeviceSettingsAction.FILE_MANAGEMENT -> fileManagement
        DeviceSettingsAction.CELLULAR_UPLOAD -> cellularUpload
        DeviceSettingsAction.RECORDING_RETENTION -> recordingRetention
        DeviceSettingsAction.FIRMWARE_UPDATE -> firmwareUpdate
        DeviceSettingsAction.FIRMWARE_INFORMATION -> firmwareInformation
        DeviceSettingsAction.USB_FILE_ACCESS -> usbFileAccess
        DeviceSettingsAction.DEVICE_GUIDE -> deviceGuide
        DeviceSettingsAction.DESTRUCTIVE_RESET -> destructiveReset
        DeviceSettingsAction.NORMAL_UNBIND -> normalUnbind
        DeviceSettingsAction.ACCOUNT_REMOVAL -> accountRemoval
    }
}
