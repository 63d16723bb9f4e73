/*
 * Pairs a resume point with a request byte offset and an overlap byte array.
 */
package com.bravavio.aiows.android.box.filesync

data class RecordingWifiResumePreparation(
    val point: RecordingResumePoint,
    val requestOffsetBytes: Long,
    val overlap: ByteArray
)
