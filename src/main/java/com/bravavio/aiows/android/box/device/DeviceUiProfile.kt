/*
 * Bundles the UI choices for one kind of device: string and artwork resources, where binding and
 * guides lead, and display flags.
 */
package com.bravavio.aiows.android.box.device

internal data class DeviceUiProfile(
    val productNameRes: Int,
    val bindingSuccessTitleRes: Int,
    val artwork: DeviceArtwork,
    val showHardwareModeTutorial: Boolean,
    val bindingCompletionDestination: DeviceBindingCompletionDestination,
    val guideDestination: DeviceGuideDestination,
    val technicalNamePrefix: String?,
    val showSeparateUnbind: Boolean,
)
