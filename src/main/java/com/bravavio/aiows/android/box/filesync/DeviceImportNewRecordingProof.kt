/*
 * Carries the catalog keys whose recordings a witness saw start live under one paused request.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceImportNewRecordingProof(
    val scope: DeviceImportPresentationScope,
    val sessionId: String,
    val requestId: String,
    val liveStartAfterAdmission: Boolean,
    val fileKeys: Set<String>
)
