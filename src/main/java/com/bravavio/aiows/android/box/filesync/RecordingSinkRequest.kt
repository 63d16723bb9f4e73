/*
 * Bundles the inputs for storing one recording: identity, device directory, source file, optional
 * timing, and a MIME type defaulting to audio/mpeg.
 */
package com.bravavio.aiows.android.box.filesync

data class RecordingSinkRequest(
    val identity: ImportTaskIdentity,
    val deviceDir: String,
    val sourceFileName: String,
    val recordingId: String,
    val recordedAtMs: Long?,
    val durationSec: Int?,
    val mimeType: String = "audio/mpeg",
    val currentSourceFact: Mr20CurrentSourceFact? = null
)
