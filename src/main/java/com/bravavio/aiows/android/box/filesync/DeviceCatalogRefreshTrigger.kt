/*
 * Reasons for a catalog refresh; the coordinator ranks RECORDING_STOPPED over READY over
 * FOREGROUND when merging.
 */
package com.bravavio.aiows.android.box.filesync

internal enum class DeviceCatalogRefreshTrigger {
    READY,
    FOREGROUND,
    RECORDING_STOPPED,
}
