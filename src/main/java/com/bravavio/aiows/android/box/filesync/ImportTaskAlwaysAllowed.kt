package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/** Import-claim check that always allows the claim. */
private suspend fun ImportTaskAlwaysAllowed(
    deviceType: DeviceType,
    linkTag: String,
    fileNames: List<String>,
): Boolean = true
