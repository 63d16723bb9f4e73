package com.bravavio.aiows.android.box.filesync

/** A visible cloud object reserved by one manual admission attempt. */
data class DeviceManualImportCloudClaim(
    val fileKey: String,
    val objectKeyHash: String
)
