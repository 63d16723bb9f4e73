package com.bravavio.aiows.android.box.device

/** What a device file row allows: whether it can be selected and whether it can be imported directly. */
internal data class DeviceFileActionPolicy(
    val selectable: Boolean,
    val canImport: Boolean,
)
