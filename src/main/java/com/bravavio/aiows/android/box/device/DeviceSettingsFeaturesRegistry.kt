/*
 * Derives a device type's settings features from its UI profile and capability profile. It returns
 * the all-false set when binding is blocked or the profile or its capabilities are missing.
 */
package com.bravavio.aiows.android.box.device

object DeviceSettingsFeaturesRegistry {
    private val none = DeviceSettingsFeatures(
        fileManagement = false,
        cellularUpload = false,
        recordingRetention = false,
        firmwareUpdate = false,
        firmwareInformation = false,
        usbFileAccess = false,
        deviceGuide = false,
        destructiveReset = false,
        normalUnbind = false,
        accountRemoval = false,
    )

    /**
     * debugBuild only turns on normalUnbind. cellularUpload is always false here, and the activity
     * overrides it from live state.
     */
    fun featuresFor(
        type: DeviceType,
        debugBuild: Boolean = false,
    ): DeviceSettingsFeatures {
        val uiProfile = DeviceUiProfileRegistry.profileFor(type)
        if (uiProfile.bindingCompletionDestination == DeviceBindingCompletionDestination.BLOCKED) return none
        val profile = DeviceProfileRegistry.profileFor(type) ?: return none
        val capabilities = profile.capabilities ?: return none
        return DeviceSettingsFeatures(
            fileManagement = capabilities.fileCatalog && capabilities.bleFileTransfer,
            cellularUpload = false,
            recordingRetention = capabilities.autoDeleteAfterSync,
            firmwareUpdate = capabilities.firmwareUpdate,
            // MR20 without firmware update shows the firmware information entry instead
            firmwareInformation = type == DeviceType.MR20 && !capabilities.firmwareUpdate,
            usbFileAccess = capabilities.usbFileAccess,
            deviceGuide = uiProfile.guideDestination != DeviceGuideDestination.NONE,
            destructiveReset = capabilities.destructiveReset,
            normalUnbind = uiProfile.showSeparateUnbind || debugBuild,
            accountRemoval = type.isRecordingDevice,
        )
    }
}
