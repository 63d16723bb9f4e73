/*
 * Pairs one recording's source device, directory and file name with its local path, size and MIME
 * type.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * recordedAtMs and durationSec may be null; acceptedLoss is null unless a caller passes one.
 */
data class ImportedRecording(
    val sourceDevice: DeviceRef,
    val deviceDir: String,
    val sourceFileName: String,
    val recordingId: String,
    val recordedAtMs: Long?,
    val durationSec: Int?,
    val authoritativeSizeBytes: Long,
    val localPath: String,
    val mimeType: String,
    val acceptedLoss: Mr20PlayableLossAcceptance? = null,
)
