package com.bravavio.aiows.android.box.filesync

/** Result of preparing a Wi-Fi upgrade: the cancel outcome and any request still left to import. */
data class Mr20WifiUpgradePreparation(
    val cancelResult: Mr20CancelResult,
    val remainingRequest: DeviceFileImportRequest? = null
)
