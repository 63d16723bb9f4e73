package com.bravavio.aiows.android.box.device.adapter

/**
 * Row presentation for a bound device: status text, optional action label
 * and whether a loading indicator is shown.
 */
data class BoundDevicePresentation(
    val statusRes: Int, val actionRes: Int?, val loading: Boolean,
)
