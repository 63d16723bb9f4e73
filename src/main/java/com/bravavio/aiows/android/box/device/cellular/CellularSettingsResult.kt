/*
 * Pairs an upload state with an optional config package, device id and version.
 */
package com.bravavio.aiows.android.box.device.cellular

data class CellularSettingsResult(
    val state: CellularUploadState,
    val configPackage: CellularConfigPackage?,
    val deviceId: Int? = null,
    val version: Int? = null,
)
