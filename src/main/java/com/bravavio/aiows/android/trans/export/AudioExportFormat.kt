/*
 * Export targets, each pairing a file extension with its MIME type.
 */
package com.bravavio.aiows.android.trans.export

enum class AudioExportFormat(val extension: String, val mimeType: String) {
    ORIGINAL("audio", "application/octet-stream"),
    WAV("wav", "audio/wav");
}
