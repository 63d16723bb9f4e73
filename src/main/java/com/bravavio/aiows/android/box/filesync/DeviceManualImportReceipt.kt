/*
 * Holds the outcome of an accepted manual import request, including its fingerprint and counts.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceManualImportReceipt(
    val requestId: String,
    val sessionId: String,
    val fingerprint: String,
    val selectedCount: Int,
    val acceptedAtMs: Long,
    val transferTaskId: String?
)
