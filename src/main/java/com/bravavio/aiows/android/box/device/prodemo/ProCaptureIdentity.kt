/*
 * Pairs an optional capture file name with an optional live wire id; both default to null.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProCaptureIdentity(
    val fileName: String? = null,
    val liveWireId: String? = null,
)
