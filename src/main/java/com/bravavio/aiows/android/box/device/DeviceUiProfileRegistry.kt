/*
 * Maps each DeviceType to one of three fixed DeviceUiProfile instances. HERA_CLIP and MR20 get
 * their own profiles. LEGACY_EARPHONES and UNKNOWN share UNAVAILABLE, whose binding completion
 * destination is BLOCKED and whose guide is NONE.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R

internal object DeviceUiProfileRegistry {
    private val HERA_CARD = DeviceUiProfile(
        productNameRes = R.string.ble_device_display_name,
        bindingSuccessTitleRes = R.string.ble_connection_success_title,
        artwork = DeviceArtwork.HERA_CARD,
        showHardwareModeTutorial = true,
        bindingCompletionDestination = DeviceBindingCompletionDestination.RECORDING_RETENTION,
        guideDestination = DeviceGuideDestination.HERA_CLIP,
        technicalNamePrefix = "Hera",
        showSeparateUnbind = false,
    )

    private val MR20 = DeviceUiProfile(
        productNameRes = R.string.device_product_mr20,
        bindingSuccessTitleRes = R.string.mr20_connection_success_title,
        artwork = DeviceArtwork.MR20_WATCH,
        showHardwareModeTutorial = false,
        bindingCompletionDestination = DeviceBindingCompletionDestination.HOME,
        guideDestination = DeviceGuideDestination.MR20,
        technicalNamePrefix = "YLF",
        showSeparateUnbind = false,
    )

    /**
     * Fallback profile, with a generic name and artwork, a null technical name prefix and no
     * hardware mode tutorial.
     */
    private val UNAVAILABLE = DeviceUiProfile(
        productNameRes = R.string.device_generic_name,
        bindingSuccessTitleRes = R.string.device_connection_success_title,
        artwork = DeviceArtwork.GENERIC_DEVICE,
        showHardwareModeTutorial = false,
        bindingCompletionDestination = DeviceBindingCompletionDestination.BLOCKED,
        guideDestination = DeviceGuideDestination.NONE,
        technicalNamePrefix = null,
        showSeparateUnbind = false,
    )

    /**
     * The when has no else branch, so adding a DeviceType value stops compilation until it is
     * mapped here. Callers get shared instances, and because DeviceUiProfile is a data class,
     * equality compares all of its fields.
     */
    fun profileFor(type: DeviceType): DeviceUiProfile = when (type) {
        DeviceType.HERA_CLIP -> HERA_CARD
        DeviceType.MR20 -> MR20
        DeviceType.LEGACY_EARPHONES,
        DeviceType.UNKNOWN,
        -> UNAVAILABLE
    }
}
