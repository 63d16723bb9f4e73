/*
 * Bundles upload, file and live frames, an optional network frame and a recording integer into one
 * value-compared object.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProDemoSnapshot(
    val upload: ProDemoProtocol.Frame.Upload,
    val file: ProDemoProtocol.Frame.File,
    val live: ProDemoProtocol.Frame.Live,
    val network: ProDemoProtocol.Frame.Network?,
    val recording: Int,
)
