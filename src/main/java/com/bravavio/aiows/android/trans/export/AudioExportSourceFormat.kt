/*
 * Identifies an audio file's real container from its leading bytes and maps it to an extension and
 * MIME type. originalType tests WAV, the ftyp box, Ogg, FLAC and then MP3 in that order. Only when
 * none match does it fall back to the file's own extension if known, else "audio". Every resulting
 * extension is a key of originalTypes, so getValue cannot throw. Each check reopens the file
 * through readHeader.
 */
package com.bravavio.aiows.android.trans.export

import java.io.File
import java.util.Locale
import kotlin.text.Charsets

object AudioExportSourceFormat {
    private val originalTypes = mapOf(
        "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4",
        "mp4" to "audio/mp4",
        "wav" to "audio/wav",
        "aac" to "audio/aac",
        "ogg" to "audio/ogg",
        "opus" to "audio/ogg",
        "flac" to "audio/flac",
        "audio" to "application/octet-stream"
    )
    /**
     * mp4 and m4a share one type, as do ogg and opus.
     */
    val originalMimeTypes: Set<String> = originalTypes.values.toSet()

    data class OriginalType(
        val extension: String,
        val mimeType: String
    )

    fun originalType(source: File): OriginalType {
        val header = readHeader(source, 12)
        val extension = when {
            isWave(source) -> "wav"
            // The ftyp marker cannot tell video from audio, so the file's extension chooses mp4 or
            // m4a.
            header.size >= 8 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp" ->
                if (source.extension.equals("mp4", ignoreCase = true)) "mp4" else "m4a"
            header.size >= 4 && String(header, 0, 4, Charsets.US_ASCII) == "OggS" -> "ogg"
            header.size >= 4 && String(header, 0, 4, Charsets.US_ASCII) == "fLaC" -> "flac"
            isMp3(source) -> "mp3"
            else -> source.extension.lowercase(Locale.ROOT).takeIf(originalTypes::containsKey) ?: "audio"
        }
        return OriginalType(extension, originalTypes.getValue(extension))
    }

    fun isMp3(source: File): Boolean {
        val header = readHeader(source, 4)
        if (header.size != 4) return false
        // A leading ID3 tag is accepted as MP3 without inspecting the frame after it.
        if (header[0] == 'I'.code.toByte() && header[1] == 'D'.code.toByte() && header[2] == '3'.code.toByte()) {
            return true
        }
        // Otherwise an MPEG frame header is required: first byte 0xFF, top three bits of the
        // second byte set, and layer bits 01 (Layer III); e.g. 0xFF 0xFB passes.
        val value = header[1].toInt() and 0xFF
        return header[0].toInt() == -1 && value and 0xE0 == 0xE0 && value and 0x06 == 0x02
    }

    fun mimeType(extension: String): String =
        originalTypes[extension.lowercase(Locale.ROOT)] ?: "application/octet-stream"

    fun isWave(source: File): Boolean {
        val header = readHeader(source, 12)
        return header.size == 12 &&
            String(header, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(header, 8, 4, Charsets.US_ASCII) == "WAVE"
    }

    // Reads up to length bytes from the start of the file; shorter if the file ends first.
    private fun readHeader(source: File, length: Int): ByteArray =
        source.inputStream().use { stream ->
            val buffer = ByteArray(length)
            var count = 0
            // One read may return fewer bytes than asked, so this loops until the buffer fills or
            // the stream ends.
            while (count < length) {
                val read = stream.read(buffer, count, length - count)
                if (read < 0) break
                count += read
            }
            buffer.copyOf(count)
        }
}
