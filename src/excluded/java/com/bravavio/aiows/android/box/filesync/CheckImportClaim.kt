package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.box.device.DeviceType

/** Asks the deletion coordinator whether an ImportTask may claim the given files. */
private suspend fun CheckImportClaim(
    appContext: Context,
    deviceType: DeviceType,
    linkTag: String,
    fileNames: List<String>,
): Boolean = FileSyncCoordinator.getInstance(appContext)
    .deletionCoordinator
    .allowsImportClaim(deviceType, linkTag, fileNames)
